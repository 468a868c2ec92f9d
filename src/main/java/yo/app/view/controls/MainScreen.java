package yo.app.view.controls;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.graphics.Image;
import rs.lib.graphics.KeyEvent;
import rs.lib.gui.Container;
import rs.lib.gui.Control;
import rs.lib.time.Moment;
import rs.lib.ui2.Box;

import yo.app.App;
import yo.app.activity.guide.InspectorController;
import yo.host.model.provider.SlidePanelOptions;
import yo.lib.YoStageContext;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.YoStage;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.TimeIndicator;
import yo.lib.ui.forecastPanel.ForecastPanel;
import yo.lib.ui.screen.wait.WaitScreen;
import yo.lib.ui.timeBar.TimeBar;

/**
 * The main screen, of the size of its stage: the scene (yoStage), the controls over it, which a
 * tap on the scene hides and shows, and on top the wait screen. The controls: the top bar; under
 * it the slide panel with the clock and the temperature, which a drag up or down closes or opens;
 * below them the LIVE button and the info flow; at the bottom the time bar over the forecast
 * panel, whose day follows the time shown and moves it.
 */
public class MainScreen extends Container {
	public final YoStage yoStage;
	/**
	 * Space between the controls and the screen's sides.
	 */
	public float sideMargin = 0;
	/**
	 * On the main thread, each touch of the screen.
	 */
	public final EventDispatcher onTouch = new EventDispatcher();
	private final App myApp;
	private InspectorController myInspector;
	private final Box myHud = new Box();
	private GuideHost myTopBar;
	private SlidePanel mySlidePanel;
	private TemperatureIndicator myTemperatureIndicator;
	private TimeBar myTimeBar;
	private ForecastPanel myForecastPanel;
	private LiveButtonController myLiveButtonController;
	private InfoFlowLayout myInfoFlow;

	private EventListener onControlResize = new EventListener() {
		@Override
		public void onEvent(Event event) {
			invalidate();
		}
	};

	/**
	 * Where no control has the key focus, a key gives it to the default one.
	 */
	private EventListener onKey = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Before createControls() there is no default control, so keys pass on. Otherwise the
			// key is consumed and only moves the focus.
			if (myForecastPanel == null || stage.getRenderer().getFocusManager().getFocused() != null) return;
			((KeyEvent)event).consumed = true;
			getDefaultFocus().setFocused(true);
		}
	};

	private EventListener onStageResize = new EventListener() {
		@Override
		public void onEvent(Event event) {
			setSize(stage.getWidth(), stage.getHeight());
		}
	};

	/**
	 * The forecast panel's day follows the time shown.
	 */
	private EventListener onMomentChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The two moments follow each other: this listener copies the shown one to the panel,
			// and onForecastMomentChange copies back.
			myForecastPanel.getMoment().assign(getMoment());
		}
	};

	/**
	 * A day picked in the forecast panel is shown.
	 */
	private EventListener onForecastMomentChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			getMoment().assign(myForecastPanel.getMoment());
		}
	};

	public MainScreen(App app, YoStage yoStage) {
		myApp = app;
		this.yoStage = yoStage;
		name = "MainScreen";
		// The scene is added first and the controls over it. The wait screen, added last, is on
		// top.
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
		stage.keySignal.add(onKey);
		// Sized now, without waiting for a resize of the stage.
		setSize(stage.getWidth(), stage.getHeight());
	}

	@Override
	protected void doStageRemoved() {
		stage.onResize.remove(onStageResize);
		stage.keySignal.remove(onKey);
		super.doStageRemoved();
	}

	@Override
	protected void doDispose() {
		// Only createControls() sets myTopBar, so it tells whether the controls and their
		// listeners exist.
		if (myTopBar != null) {
			// The listeners are removed before the parts are disposed.
			getMoment().changeSignal.remove(onMomentChange);
			myForecastPanel.getMoment().changeSignal.remove(onForecastMomentChange);
			myTopBar.dispose();
			myLiveButtonController.dispose();
			myInfoFlow.dispose();
		}
		if (myInspector != null) myInspector.dispose();
		super.doDispose();
	}

	public void setWaitScreen(WaitScreen value) {
		// Added after the scene and the controls, so it draws over them.
		addChild(value);
	}

	private Moment getMoment() {
		return myApp.getModel().getMomentModel().moment;
	}

	/**
	 * The controls, made once the stage has a landscape; the slide panel opens as it was left.
	 */
	public void createControls() {
		// Whole pixels: 8 at density 1, and 21 at 2.625.
		sideMargin = (float)Math.floor(8 * stage.getRenderer().density);
		MomentModel momentModel = myApp.getModel().getMomentModel();
		mySlidePanel = new SlidePanel(this);
		myHud.addChild(mySlidePanel);
		myTimeBar = new TimeBar(momentModel);
		// The time bar's clock lives in the slide panel, not in the time bar.
		mySlidePanel.addChild(myTimeBar.getTimeIndicator());
		myTemperatureIndicator = new TemperatureIndicator(momentModel);
		mySlidePanel.addChild(myTemperatureIndicator);

		myInfoFlow = new InfoFlowLayout(this);
		myHud.addChild(myInfoFlow.container);
		myLiveButtonController = new LiveButtonController(this);
		myHud.addChild(myLiveButtonController.createButton());
		myHud.addChild(myTimeBar);
		myForecastPanel = new ForecastPanel(momentModel.location);
		myForecastPanel.setTimeBar(myTimeBar);
		// The forecast panel starts at the time shown, before either moment is listened to.
		myForecastPanel.getMoment().assign(momentModel.moment);
		myHud.addChild(myForecastPanel);

		// The top bar is added last of the controls, so it draws over them.
		myTopBar = new GuideHost(myApp);
		myTopBar.attach();
		myHud.addChild(myTopBar.getToolbar());
		// A change of the toolbar's height moves all the controls below it.
		myTopBar.getToolbar().onResize.add(onControlResize);

		momentModel.moment.changeSignal.add(onMomentChange);
		myForecastPanel.getMoment().changeSignal.add(onForecastMomentChange);
		// Opens as it was left: index 1 is the closed position.
		if (!SlidePanelOptions.isOpen()) mySlidePanel.getSlider().setSelectedIndex(1);
		invalidate();
	}

	public boolean isHudVisible() {
		return myHud.isVisible();
	}

	public void setHudVisible(boolean value) {
		myHud.setVisible(value);
	}

	/**
	 * The weather inspector over the scene, made when first asked for.
	 */
	public InspectorController getInspector() {
		// Made on first ask, even before createControls().
		if (myInspector == null) myInspector = new InspectorController(this);
		return myInspector;
	}

	public GuideHost getTopBar() {
		return myTopBar;
	}

	public SlidePanel getSlidePanel() {
		return mySlidePanel;
	}

	public TimeBar getTimeBar() {
		return myTimeBar;
	}

	public ForecastPanel getForecastPanel() {
		return myForecastPanel;
	}

	public LiveButtonController getLiveButtonController() {
		return myLiveButtonController;
	}

	/**
	 * The controls that take the key focus, this screen's.
	 */
	public MainScreen getControls() {
		return this;
	}

	/**
	 * The control that has the key focus when no other takes it: the forecast panel.
	 */
	public Control getDefaultFocus() {
		// Null before createControls().
		return myForecastPanel;
	}

	/**
	 * The icon of the LIVE button.
	 */
	public Image getLiveIcon() {
		return new Image(YoStageContext.getInstance().uiAtlas.getTexture("live-rewind"));
	}

	/**
	 * Whether the controls' texts must give way to something read over them; nothing does here.
	 */
	public boolean getHudReadConflict() {
		return false;
	}

	/**
	 * The panel beside the info flow on a tablet, whose items take the right side; a phone has
	 * none, and its info flow leaves the right side free.
	 */
	public RightPanel getRightPanel() {
		// Always null, so callers take the phone's layout.
		return null;
	}

	/**
	 * The slide panel's drag began at the progress (1 open, 0 closed).
	 */
	public void onSlideStart(float progress, boolean isOpening) {
		// Each step of a drag lays out again, so the info flow follows the panel.
		invalidate();
	}

	public void onSlideProgress(float progress) {
		invalidate();
	}

	public void onSlideEnd() {
		invalidate();
	}

	@Override
	protected void doContentLayout() {
		float w = getWidth();
		float h = getHeight();
		yoStage.setSize(w, h);
		myHud.setSize(w, h);
		// Before createControls(), only the scene and the hud are sized.
		if (myTopBar == null) return;
		ToolbarRow toolbar = myTopBar.getToolbar();
		toolbar.setWidth(w);
		// The toolbar is validated first, as its height places everything below it.
		toolbar.validate();
		float top = toolbar.getHeight();

		mySlidePanel.setSize(w, h);
		TimeIndicator clock = myTimeBar.getTimeIndicator();
		clock.validate();
		clock.setX(sideMargin);
		clock.setY(top + sideMargin);
		myTemperatureIndicator.validate();
		myTemperatureIndicator.setX(w - sideMargin - myTemperatureIndicator.getWidth());
		myTemperatureIndicator.setY(top + sideMargin);
		// Below the taller of the clock and the temperature: a toolbar of 56, a margin of 8, a
		// clock of 40 and a temperature of 48 give 112.
		float position = top + sideMargin + Math.max(clock.getHeight(), myTemperatureIndicator.getHeight());
		mySlidePanel.setPosition(position);

		// The flow follows the panel as it moves, but never goes above the toolbar: a panel y of
		// -112 with a position of 112 gives top + sideMargin.
		float flowY = Math.max(top, mySlidePanel.getY() + position) + sideMargin;
		// the LIVE button hides off the screen's left side: hidden, it is not laid out to a size
		myLiveButtonController.getButton().setY(flowY);
		myLiveButtonController.setLiveX((int)sideMargin);
		// A full screen width to the left, so off the screen if the button is no wider than the
		// screen.
		myLiveButtonController.setHiddenX((int)-w);
		myInfoFlow.container.setWidth(w);
		myInfoFlow.layout(flowY);

		myForecastPanel.setWidth(w);
		myForecastPanel.validate();
		// Laid out from the bottom up: the forecast panel at the bottom and the time bar right
		// above it.
		myForecastPanel.setY(h - myForecastPanel.getHeight());
		myTimeBar.setWidth(w);
		myTimeBar.validate();
		myTimeBar.setY(myForecastPanel.getY() - myTimeBar.getHeight());
	}

	/**
	 * What the info flow asks of the panel beside it on a tablet.
	 */
	public interface RightPanel {
		Container getOpenItem();

		Container getClosedItem();

		SlidePanel getDrawer();
	}
}
