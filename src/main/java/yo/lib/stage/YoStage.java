package yo.lib.stage;

import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.event.EventDispatcher;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Stage;
import rs.lib.sound.SoundController;
import rs.lib.sound.SoundPool;
import rs.lib.text.FontStyle;
import rs.lib.ui2.Box;

import yo.lib.stage.landscape.ILandscapeHost;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.SkyLandscape;
import yo.lib.stage.cover.rain.RainBox;
import yo.lib.stage.cover.snow.SnowBox;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.sky.ClassicSky;
import yo.lib.stage.sky.space.SunGlowBox;

/**
 * The scene's box on the display tree: it shows the stage model through a landscape and the sky,
 * drawn by the renderer. The model's clock ticks while the stage's content plays. The landscape
 * selected fills the stage; until one is, and for "Sky", the stage shows its own sky landscape.
 */
public class YoStage extends Box implements ILandscapeHost {
	/**
	 * The built-in landscape's id in LandscapeInfoCollection; getStubLandscape needs its info to
	 * be there.
	 */
	private static final String SKY_LANDSCAPE_ID = "com.yowindow.sky";

	private final YoStageModel myModel;
	private final Stage myRenderer;
	private final SoundController mySoundController;
	private YoStageTextures myTextures;
	private SoundPool mySoundPool;
	private ClassicSky myClassicSky;
	private SkyLandscape myStubLandscape;
	private Landscape myLandscape;
	private RsError myLandscapeLoadError;
	private SunGlowBox mySunGlowBox;
	private boolean myIsParallaxEnabled = false;
	private int myHudDisclosureY = 0;

	/**
	 * The style of the texts that landscapes show, such as the airport's label.
	 */
	public FontStyle mediumFontStyle = new FontStyle("sans-serif", 18);
	public FontStyle smallFontStyle = new FontStyle("sans-serif", 15);
	/**
	 * The landscape shown is one the user is trying, not yet the location's.
	 */
	public boolean landscapePreview = false;
	/**
	 * Tells of a landscape selected, with a LandscapeChangeEvent.
	 */
	public EventDispatcher onLandscapeChange = new EventDispatcher();

	public YoStage(YoStageModel model, Stage renderer, SoundController soundController) {
		myModel = model;
		myRenderer = renderer;
		mySoundController = soundController;
	}

	/**
	 * Makes the layers over the landscape: the sun's glow, then rain and snow.
	 */
	public void init() {
		// The glow is added first, then rain and snow after it; a landscape goes in at index 0,
		// under all of them.
		mySunGlowBox = new SunGlowBox(this);
		mySunGlowBox.init();
		addChild(mySunGlowBox);
		addChild(new RainBox(this));
		addChild(new SnowBox(this));
	}

	public YoStageModel getModel() {
		return myModel;
	}

	@Override
	public YoStageModel getStageModel() {
		return myModel;
	}

	public Stage getRenderer() {
		return myRenderer;
	}

	/**
	 * Made on first use, under the model's clip folder as it is then.
	 */
	public YoStageTextures getTextures() {
		// The clip folder is read only once, so a later change of the model's clipDir does not
		// reach textures already made.
		if (myTextures == null) myTextures = new YoStageTextures(myRenderer, myModel.clipDir);
		return myTextures;
	}

	public SoundController getSoundController() {
		return mySoundController;
	}

	/**
	 * The short sounds of the scene, played under the stage's sound controller.
	 */
	public SoundPool getSoundPool() {
		if (mySoundPool == null) mySoundPool = new SoundPool(mySoundController);
		return mySoundPool;
	}

	/**
	 * The one sky of the stage, which the sky part of each landscape shows.
	 */
	@Override
	public ClassicSky getClassicSky() {
		if (myClassicSky == null) {
			myClassicSky = new ClassicSky(this, myModel.getSkyModel());
			// init runs once, on first use; every landscape gets this same sky.
			myClassicSky.init();
		}
		return myClassicSky;
	}

	/**
	 * The stage's sky landscape, made on first use from the built-in "Sky".
	 */
	public SkyLandscape getStubLandscape() {
		if (myStubLandscape == null) {
			myStubLandscape = new SkyLandscape();
			// The instance is kept and handed out again; selectLandscape never disposes it.
			myStubLandscape.init(this, LandscapeInfoCollection.geti().get(SKY_LANDSCAPE_ID));
		}
		return myStubLandscape;
	}

	public SunGlowBox getSunGlowBox() {
		return mySunGlowBox;
	}

	public Landscape getLandscape() {
		return myLandscape;
	}

	/**
	 * Puts the landscape on stage, playing, in place of the one shown, which is disposed unless it
	 * is the stage's sky landscape. A load error comes with a landscape that shows what it could.
	 */
	public void selectLandscape(Landscape landscape, RsError error) {
		if (error != null) Log2.warning("YoStage.selectLandscape(), landscape=" + landscape + ", error=" + error);
		// The error is stored even when the landscape is already shown, so getLandscapeLoadError
		// follows the latest load.
		myLandscapeLoadError = error;
		// Selecting the landscape already shown sends no event and re-attaches nothing. The
		// landscape must not be null, as it is attached below.
		if (myLandscape == landscape) return;
		Landscape old = myLandscape;
		if (old != null) {
			// The old landscape is stopped and detached before it is taken off the display tree.
			old.setPlay(false);
			old.detach();
			removeChild(old);
			// The stub is kept for reuse; any other landscape is finished with here.
			if (old != myStubLandscape) old.dispose();
		}
		myLandscape = landscape;
		// Index 0 keeps the landscape under the glow, rain and snow layers.
		addChildAt(landscape, 0);
		landscape.attach(this);
		landscape.setPlay(true);
		invalidate();
		// Sent last, when the new landscape is attached and playing; old may be null, and it is
		// already disposed unless it is the stub.
		onLandscapeChange.dispatch(new LandscapeChangeEvent(old, landscape));
	}

	/**
	 * The error of the load that gave the landscape shown, null when it loaded.
	 */
	public RsError getLandscapeLoadError() {
		return myLandscapeLoadError;
	}

	/**
	 * The device's tilt, in radians, as the landscape's parallax.
	 */
	public void setParallaxRotation(float x, float y) {
		// Ignored while no landscape is shown.
		if (myLandscape != null) myLandscape.setParallaxRotation(x, y);
	}

	/**
	 * The landscape and sky shift as the device tilts; a change shows at the next layout.
	 */
	public boolean isParallaxEnabled() {
		return myIsParallaxEnabled;
	}

	public void setParallaxEnabled(boolean value) {
		myIsParallaxEnabled = value;
	}

	/**
	 * The stage y from which the host's controls cover the scene; the sky is fitted above it.
	 */
	public int getHudDisclosureY() {
		return myHudDisclosureY;
	}

	@Override
	protected void doLayout() {
		// no size is handed on before the stage has one (the GL surface gives it)
		if (getWidth() == 0 || getHeight() == 0) return;
		for (int i = 0; i < children.size(); i++) {
			DisplayObject child = children.get(i);
			if (child instanceof Landscape) {
				((Landscape) child).setViewport((int) getWidth(), (int) getHeight());
			} else if (child instanceof Box) {
				((Box) child).setBounds(0, 0, getWidth(), getHeight());
			}
		}
	}

	@Override
	protected void doContentPlay(boolean value) {
		// The model's clock runs only while the stage's content plays.
		myModel.setPlay(value);
	}
}
