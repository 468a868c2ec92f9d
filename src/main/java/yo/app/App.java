package yo.app;

import android.view.ViewGroup;

import rs.lib.AndroidHost;
import rs.lib.AppUtils;
import rs.lib.cache.ImageCache;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.graphics.RootDisplayObject;
import rs.lib.graphics.Stage;
import rs.lib.sound.SoundController;
import rs.lib.text.FontStyle;
import rs.lib.thread.ThreadController2;

import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.app.model.LocationHolder;
import yo.app.view.AppGlSurfaceView;
import yo.app.view.AppView;
import yo.app.view.SkyColorizer;
import yo.app.view.ViewGestureHandler;
import yo.app.view.controls.MainScreen;
import yo.host.Host;
import yo.host.model.provider.EditionHelper;
import yo.host.model.provider.EggHuntSettings;
import yo.host.model.provider.SoundSettings;
import yo.host.sensor.TiltSensor;
import yo.host.theme.WaitScreenController;
import yo.lib.YoStageContext;
import yo.lib.model.location.LocationDelta;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.stage.model.YoStageModel;
import yo.lib.ui.screen.wait.ProgressWaitPage;
import yo.lib.ui.screen.wait.WaitScreen;

/**
 * The main screen of a MainFragment: its GL view, and on the view's GL thread the scene of the
 * location the fragment shows, the controls over it, the wait screen while a landscape loads, the
 * colours that follow the sky and the gestures that move time and the landscape.
 */
public class App {
	/**
	 * Debug information on the main screen; Host turns it on in verbose builds.
	 */
	public static boolean debugMode = false;

	/**
	 * The GL thread, where the scene and the controls live.
	 */
	public final ThreadController2 glThreadController;
	/**
	 * Another name of glThreadController: the app's thread.
	 */
	public final ThreadController2 thread;

	private final MainFragment myFragment;
	/**
	 * Kept past the fragment's detach, for the controls' last updates on the GL thread.
	 */
	private final MainActivity myActivity;
	private final AppView myView;
	private final TiltSensor myTiltSensor;
	private final SoundController mySoundController;
	private LocationHolder myLocationHolder;
	private TimeController myTimeController;
	private TapController myTapController;
	private final Playback myPlayback = new Playback();
	private final EditionController myEditionController = new EditionController();
	private AppStageController myStageController;
	private WaitScreenController myWaitScreenController;
	private SkyColorizer mySkyColorizer;
	private ViewGestureHandler myGestureHandler;
	private RootDisplayObject myRoot;
	private LandscapeLoadTask myLoadTask;
	private String myLandscapeId;
	private boolean myIsLandscapeLoaded = false;
	private boolean myIsControlsCreated = false;
	private boolean myIsSleeping = false;
	/**
	 * Volatile because it is set on the main thread and read by runnables on the GL thread.
	 */
	private volatile boolean myIsDisposed = false;

	private EventListener onSurfaceCreated = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Checked in case the event comes after dispose began.
			if (myIsDisposed) return;
			createScene();
		}
	};

	/**
	 * On the main thread: the fragment shows another location.
	 */
	private EventListener onShownLocationChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Read on the main thread now. The GL runnable runs later and takes this copy.
			final String id = myFragment.getLocationModel().getLocation().getId();
			glThreadController.post(new Runnable() {
				@Override
				public void run() {
					// myLocationHolder is null until createScene runs on the GL thread.
					if (myIsDisposed || myLocationHolder == null) return;
					myLocationHolder.getLocation().setId(id);
					myWaitScreenController.getWaitScreen().requestProgressPage().setLocationId(id);
				}
			});
		}
	};

	/**
	 * On the GL thread: the location shown, or what is known of it, changed; its landscape is
	 * shown unless the user is trying one.
	 */
	private EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			LocationDelta delta = (LocationDelta)((EventMessage)event).data;
			// Only a whole change or a change of its info counts.
			if (!delta.all && !delta.info) return;
			// Controls wait for the location's info, so this retries createControls once a
			// landscape has loaded.
			if (myIsLandscapeLoaded) createControls();
			String id = myLocationHolder.resolveLandscapeId();
			// A preview keeps the landscape the user is trying, and the same id would reload what
			// is already shown.
			if (getStage().landscapePreview || id.equals(myLandscapeId)) return;
			selectLandscape(id, false);
		}
	};

	private EventListener onPause = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Stopped on the main thread at once; the rest must happen on the GL thread.
			myTiltSensor.stop();
			glThreadController.post(new Runnable() {
				@Override
				public void run() {
					if (myIsDisposed || myLocationHolder == null) return;
					myLocationHolder.setWeatherAutoUpdate(false);
					// myIsSleeping pairs requestSleep with releaseSleep, so a second pause does
					// not request again.
					if (myIsSleeping) return;
					myIsSleeping = true;
					myStageController.requestSleep();
					mySoundController.setPlay(false);
				}
			});
		}
	};

	private EventListener onResume = new EventListener() {
		@Override
		public void onEvent(Event event) {
			myTiltSensor.start();
			// Read on the main thread and passed into the GL runnable.
			final float volume = SoundSettings.getVolume();
			glThreadController.post(new Runnable() {
				@Override
				public void run() {
					// The volume is set even before the scene is made, while myLocationHolder is
					// still null.
					if (!myIsDisposed) mySoundController.setVolume(volume);
					if (myIsDisposed || myLocationHolder == null) return;
					myLocationHolder.setWeatherAutoUpdate(true);
					if (!myIsSleeping) return;
					myIsSleeping = false;
					myStageController.releaseSleep();
					mySoundController.setPlay(true);
				}
			});
		}
	};

	/**
	 * The device's clock or time format changed: the controls hear of it on the GL thread.
	 */
	private EventListener onTimeChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			glThreadController.post(new Runnable() {
				@Override
				public void run() {
					if (!myIsDisposed) AndroidHost.geti().onTimeFormatChange.dispatch(null);
				}
			});
		}
	};

	/**
	 * On the main thread, a touch of the GL view is told by the main screen's onTouch.
	 */
	private EventListener onMotion = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The screen is made on the GL thread in createScene, so early touches find none.
			if (myView.screen != null) myView.screen.onTouch.dispatch(event);
		}
	};

	/**
	 * A tap comes on the main thread; the controls are shown or hidden on the GL thread.
	 */
	private Runnable toggleHud = new Runnable() {
		@Override
		public void run() {
			glThreadController.post(new Runnable() {
				@Override
				public void run() {
					MainScreen screen = myView.screen;
					screen.setHudVisible(!screen.isHudVisible());
				}
			});
		}
	};

	/**
	 * The GL view goes under the other views of the container.
	 */
	public App(MainFragment fragment, ViewGroup container) {
		myFragment = fragment;
		MainActivity activity = fragment.getHostActivity();
		myActivity = activity;
		AppGlSurfaceView glSurface = new AppGlSurfaceView(activity);
		container.addView(glSurface, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		glThreadController = glSurface.getThreadController();
		thread = glThreadController;
		myView = new AppView(glSurface);
		ImageCache.getInstance().setRenderer(glSurface);
		myTiltSensor = new TiltSensor(activity);
		mySoundController = new SoundController(activity, "sound");
		glSurface.renderer.events.add(onSurfaceCreated);
		glSurface.onMotion.add(onMotion);
		// Every listener added here is removed in dispose.
		fragment.getLocationModel().getLocation().onChange.add(onShownLocationChange);
		activity.onPauseEvent.add(onPause);
		activity.onResumeEvent.add(onResume);
		AndroidHost.geti().onTimeChange.add(onTimeChange);
	}

	/**
	 * On the GL thread, once the surface is made.
	 */
	private void createScene() {
		Stage renderer = myView.glSurface.renderer;
		YoStageContext.init(renderer);
		RootDisplayObject root = new RootDisplayObject(glThreadController);
		root.renderer = renderer;
		renderer.uiStage = root;
		myRoot = root;

		myLocationHolder = new LocationHolder(Host.geti().getModel().getLocationManager());
		String locationId = myFragment.getLocationModel().getLocation().getId();
		myLocationHolder.getLocation().setId(locationId);
		myLocationHolder.getLocation().onChange.add(onLocationChange);
		myLocationHolder.getLocation().clientItem = "app";
		// The pause and resume runnables return early while myLocationHolder is null, so the
		// activity's state is read here instead.
		myLocationHolder.setWeatherAutoUpdate(!myFragment.getHostActivity().isPaused());
		YoStageModel stageModel = new YoStageModel(myLocationHolder.getMomentModel());
		EggHuntSettings.load(stageModel.eggHuntModel);
		myTimeController = new TimeController(stageModel.momentModel.moment);
		myTapController = new TapController(toggleHud);

		myStageController = new AppStageController(stageModel, renderer, mySoundController, myTiltSensor);
		MainScreen screen = new MainScreen(this, myStageController.obtainStage());
		myView.screen = screen;
		myView.mainScreen = screen;
		myView.ui = new AppView.Ui(screen);

		myWaitScreenController = new WaitScreenController(renderer);
		WaitScreen waitScreen = myWaitScreenController.getWaitScreen();
		float scale = AppUtils.uiScale;
		// Sizes scale with the UI: 15 at a scale of 2 gives 30.
		waitScreen.smallFontStyle = new FontStyle("sans-serif", Math.round(15 * scale));
		waitScreen.mediumFontStyle = new FontStyle("sans-serif", Math.round(18 * scale));
		waitScreen.temperatureFontStyle = new FontStyle("sans-serif-light", Math.round(43 * scale));
		ProgressWaitPage page = waitScreen.requestProgressPage();
		waitScreen.setPage(page);
		page.setLocationId(locationId);
		screen.setWaitScreen(waitScreen);
		root.addChild(screen);
		myView.glSurface.setRoot(root);
		myWaitScreenController.start();

		mySkyColorizer = new SkyColorizer(root.getRenderer(), stageModel);
		mySkyColorizer.startListening();
		myGestureHandler = new ViewGestureHandler(this, root);
		myGestureHandler.attach();

		// Called last, because the end of the load uses the stage controller and the screen made
		// above.
		selectLandscape(myLocationHolder.resolveLandscapeId(), false);
	}

	/**
	 * On the GL thread: loads the landscape while the wait screen covers the scene, then shows it
	 * (with the error of its load, if any); a preview is one the user is trying. A load under way
	 * is dropped.
	 */
	public void selectLandscape(String landscapeId, boolean preview) {
		// Throws when called off the GL thread, where myLoadTask and the stage are used.
		glThreadController.checkThread();
		YoStage stage = getStage();
		// Set before loading, so onLocationChange leaves a preview in place while it loads.
		stage.landscapePreview = preview;
		// Cancelled so an older, slower load cannot replace the newer choice.
		if (myLoadTask != null && !myLoadTask.isFinished()) myLoadTask.cancel();
		myLandscapeId = landscapeId;
		EditionHelper.onLandscapeVisit(landscapeId);
		final LandscapeLoadTask task = myStageController.createLoadTask(landscapeId);
		myLoadTask = task;
		task.onFinishSignal.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				// Removed at once, so the listener runs for this load only.
				task.onFinishSignal.remove(this);
				// A cancelled load or a disposed app shows nothing.
				if (task.isCancelled() || myIsDisposed) return;
				onLandscapeLoaded(task);
			}
		});
		myView.glSurface.renderer.getTaskManager().add(task);
	}

	/**
	 * A landscape that could not be made leaves the stage's sky landscape in its place.
	 */
	private void onLandscapeLoaded(LandscapeLoadTask task) {
		if (task.landscape == null) task.landscape = getStage().getStubLandscape();
		// Later loads only swap the landscape; the first one sets up the stage and the controls.
		if (myIsLandscapeLoaded) {
			getStage().selectLandscape(task.landscape, task.getError());
			return;
		}
		myIsLandscapeLoaded = true;
		myStageController.loadLandscape(task);
		createControls();
	}

	/**
	 * Once the location shown is known, as the controls show it: a home that the location server
	 * is still detecting is not.
	 */
	private void createControls() {
		// Runs once. Without the location's info, it waits for a later onLocationChange or load.
		if (myIsControlsCreated || myLocationHolder.getLocation().getInfo() == null) return;
		myIsControlsCreated = true;
		myView.screen.createControls();
		// The fragment hears of the controls on the main thread.
		AndroidHost.geti().mainThreadController.post(new Runnable() {
			@Override
			public void run() {
				if (!myIsDisposed) myFragment.onControlsCreated();
			}
		});
	}

	/**
	 * The screens over the scene: the main screen, which holds the inspector.
	 */
	public MainScreen getScreens() {
		return myView.screen;
	}

	/**
	 * The context the app's dialogs are made in.
	 */
	public MainActivity getDialogContext() {
		return myFragment.getHostActivity();
	}

	/**
	 * The controls over the scene are made (on the GL thread).
	 */
	public boolean isControlsCreated() {
		return myIsControlsCreated;
	}

	public AppView getView() {
		return myView;
	}

	public YoStage getStage() {
		return myStageController.getStage();
	}

	/**
	 * The location the scene shows, on the GL thread.
	 */
	public LocationHolder getLocationHolder() {
		return myLocationHolder;
	}

	/**
	 * Another name of getLocationHolder().
	 */
	public LocationHolder getModel() {
		return myLocationHolder;
	}

	public Playback getPlayback() {
		return myPlayback;
	}

	public EditionController getEditionController() {
		return myEditionController;
	}

	/**
	 * What the screen is for: 1, the main screen, whose location button searches (its search
	 * icon shown); 2 hides the toolbar's buttons.
	 */
	public int getMode() {
		// Always 1 here.
		return 1;
	}

	public MainFragment getFragment() {
		return myFragment;
	}

	public MainActivity getActivity() {
		return myActivity;
	}

	public TimeController getTimeController() {
		return myTimeController;
	}

	public TapController getTapController() {
		return myTapController;
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}

	/**
	 * Another name of isDisposed(): disposal starts on the main thread and ends on the GL thread.
	 */
	public boolean isDisposing() {
		return myIsDisposed;
	}

	/**
	 * On the main thread; the scene goes on the GL thread, then the view.
	 */
	public void dispose() {
		// Set first, so runnables already posted to either thread see it and stop.
		myIsDisposed = true;
		MainActivity activity = myFragment.getHostActivity();
		activity.onPauseEvent.remove(onPause);
		activity.onResumeEvent.remove(onResume);
		AndroidHost.geti().onTimeChange.remove(onTimeChange);
		myFragment.getLocationModel().getLocation().onChange.remove(onShownLocationChange);
		myTiltSensor.stop();
		// Null when the scene was never made.
		if (myGestureHandler != null) myGestureHandler.detach();
		ImageCache.getInstance().setRenderer(null);
		final AppGlSurfaceView glSurface = myView.glSurface;
		glSurface.renderer.events.remove(onSurfaceCreated);
		glSurface.onMotion.remove(onMotion);
		glThreadController.post(new Runnable() {
			@Override
			public void run() {
				// Null when the surface was never created, so only the sound and the surface
				// remain to dispose.
				if (myRoot != null) {
					// Read before the stage controller is disposed, since getStage() goes through
					// it.
					YoStageModel stageModel = getStage().getStageModel();
					if (myLoadTask != null && !myLoadTask.isFinished()) myLoadTask.cancel();
					myWaitScreenController.stop();
					mySkyColorizer.stopListening();
					myStageController.dispose();
					myLocationHolder.getLocation().onChange.remove(onLocationChange);
					myRoot.dispose();
					stageModel.dispose();
					myLocationHolder.dispose();
				}
				// Disposed whether or not a scene was made.
				mySoundController.dispose();
				glSurface.dispose();
			}
		});
	}
}
