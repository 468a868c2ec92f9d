package yo.app.view.controls;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gui.Container;
import rs.lib.ui2.Box;

import yo.app.App;
import yo.lib.stage.YoStage;
import yo.lib.ui.screen.wait.WaitScreen;

/**
 * The main screen, of the size of its stage: the scene (yoStage), the controls over it, which a
 * tap on the scene hides and shows, and on top the wait screen.
 */
public class MainScreen extends Container {
	public final YoStage yoStage;
	private final App myApp;
	private final Box myHud = new Box();
	private LandscapePanel myLandscapePanel;

	private EventListener onControlResize = new EventListener() {
		@Override
		public void onEvent(Event event) {
			invalidate();
		}
	};

	private EventListener onStageResize = new EventListener() {
		@Override
		public void onEvent(Event event) {
			setSize(stage.getWidth(), stage.getHeight());
		}
	};

	public MainScreen(App app, YoStage yoStage) {
		myApp = app;
		this.yoStage = yoStage;
		name = "MainScreen";
		addChild(yoStage);
		myHud.name = "hud";
		addChild(myHud);
	}

	public App getApp() {
		return myApp;
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		stage.onResize.add(onStageResize);
		setSize(stage.getWidth(), stage.getHeight());
	}

	@Override
	protected void doStageRemoved() {
		stage.onResize.remove(onStageResize);
		super.doStageRemoved();
	}

	public void setWaitScreen(WaitScreen value) {
		addChild(value);
	}

	/**
	 * The controls that follow the landscape shown, made once the stage has one.
	 */
	public void createControls() {
		myLandscapePanel = new LandscapePanel(this);
		myLandscapePanel.onResize.add(onControlResize);
		myHud.addChild(myLandscapePanel);
		invalidate();
	}

	public boolean isHudVisible() {
		return myHud.isVisible();
	}

	public void setHudVisible(boolean value) {
		myHud.setVisible(value);
	}

	@Override
	protected void doContentLayout() {
		float w = getWidth();
		float h = getHeight();
		yoStage.setSize(w, h);
		myHud.setSize(w, h);
		if (myLandscapePanel == null) return;
		float margin = 8 * stage.getRenderer().density;
		myLandscapePanel.validate();
		myLandscapePanel.setX((float)Math.floor((w - myLandscapePanel.getWidth()) / 2));
		myLandscapePanel.setY((float)Math.floor(h - myLandscapePanel.getHeight() - margin));
	}
}
