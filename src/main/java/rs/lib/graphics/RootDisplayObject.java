package rs.lib.graphics;

import rs.lib.gui.Stage;
import rs.lib.thread.ThreadController2;
import rs.lib.ui2.BoxManager;

/**
 * The top of a display tree. Everything under it runs on its thread; it holds the tree's box
 * manager, its fonts and its style context.
 */
public class RootDisplayObject extends DisplayObjectContainer {
    private static RootDisplayObject ourInstance;

    /**
     * A colour transform for callers to fill and pass on, on the stage thread.
     */
    public final float[] tempColorTransform = new float[8];

    private final ThreadController2 myThreadController;
    private final BoxManager myBoxManager;
    private final FontManager myFontManager = new FontManager();
    private final Stage myStyleStage = new Stage();

    /**
     * The root made last.
     */
    public static RootDisplayObject getInstance() {
        return ourInstance;
    }

    public RootDisplayObject(ThreadController2 threadController) {
        myThreadController = threadController;
        setThread(threadController.getThread());
        stage = this;
        myBoxManager = new BoxManager(this);
        ourInstance = this;
    }

    @Override
    public ThreadController2 getThreadController() {
        return myThreadController;
    }

    public BoxManager getBoxManager() {
        return myBoxManager;
    }

    public FontManager getFontManager() {
        return myFontManager;
    }

    /**
     * The style context of the controls on this stage.
     */
    public Stage c() {
        return myStyleStage;
    }
}
