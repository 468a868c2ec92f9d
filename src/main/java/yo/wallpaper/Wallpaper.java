package yo.wallpaper;

import android.content.Context;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.graphics.RootDisplayObject;
import rs.lib.sound.SoundController;

import yo.app.AppStageController;
import yo.host.Host;
import yo.host.model.provider.HostModel2;
import yo.host.model.provider.SoundSettings;
import yo.lib.YoStageContext;
import yo.lib.model.location.LocationDelta;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.wallpaper.model.WallpaperModel;
import yo.wallpaper.model.settings.WallpaperSettings;
import yo.wallpaper.view.WallpaperStageController;
import yo.wallpaper.view.WallpaperView;
import yo.wallpaper.view.WidgetsPromoView;

/**
 * The live wallpaper. The system makes the service while the wallpaper is set, and an engine for
 * each surface that shows it (the home screen, a preview): the engine shows the home's scene with
 * its landscape, and the widgets offer over it until that is closed or faded; it sleeps while
 * hidden, and its sounds take the sound setting's volume as it is shown.
 */
public class Wallpaper extends WallpaperService {

	@Override
	public void onCreate() {
		super.onCreate();
		// Host start and stop bracket the service's whole life, across all its engines.
		Host.geti().onWallpaperStart();
	}

	@Override
	public void onDestroy() {
		Host.geti().onWallpaperStop();
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	/**
	 * The system calls it on the main thread; its scene lives on the GL thread of its view, made
	 * with the surface.
	 */
	public class WallpaperEngine extends Engine {
		private WallpaperSession mySession;
		private WallpaperView myView;
		private SoundController mySoundController;
		/**
		 * Written on the main thread and read on the GL thread.
		 */
		private volatile boolean myIsVisible = false;
		private volatile boolean myIsSceneDisposed = false;
		// the home screen's page, from its start (0) to its end (1); the middle until told
		private volatile float myXOffset = 0.5f;

		// on the GL thread
		private WallpaperModel myModel;
		private WallpaperStageController myStageController;
		private LandscapeLoadTask myLoadTask;
		private String myLandscapeId;
		private boolean myIsLandscapeLoaded = false;
		private boolean myIsSleeping = false;
		private WidgetsPromoView myPromoView;

		private EventListener onGlSurfaceCreated = new EventListener() {
			@Override
			public void onEvent(Event event) {
				// The surface may be gone before its GL surface is made; a disposed scene is not
				// built.
				if (myIsSceneDisposed) return;
				createScene();
			}
		};

		/**
		 * On the main thread: the settings changed; the offer may be closed.
		 */
		private EventListener onSettingsChange = new EventListener() {
			@Override
			public void onEvent(Event event) {
				// The promo belongs to the GL thread, so the update is posted there.
				postToScene(new Runnable() {
					@Override
					public void run() {
						updatePromo();
					}
				});
			}
		};

		/**
		 * On the GL thread: the home, or what is known of it, changed.
		 */
		private EventListener onLocationChange = new EventListener() {
			@Override
			public void onEvent(Event event) {
				LocationDelta delta = (LocationDelta)((EventMessage)event).data;
				// Only a change of everything or of the location's info can change the landscape,
				// and it is reloaded only when its id differs.
				if (!delta.all && !delta.info) return;
				String id = myModel.getLocationHolder().resolveLandscapeId();
				if (!id.equals(myLandscapeId)) selectLandscape(id);
			}
		};

		private EventListener onResize = new EventListener() {
			@Override
			public void onEvent(Event event) {
				layoutScene();
			}
		};

		/**
		 * On the GL thread: a layout of the landscape centres it, so it is scrolled to the page again.
		 */
		private EventListener onLandscapeLayout = new EventListener() {
			@Override
			public void onEvent(Event event) {
				myStageController.getStage().getLandscape().setScrollXRatio(myXOffset);
			}
		};

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
			mySession = new WallpaperSession(Wallpaper.this);
			HostModel2.geti().onChange.add(onSettingsChange);
		}

		@Override
		public void onDestroy() {
			HostModel2.geti().onChange.remove(onSettingsChange);
			// The session ends hidden whatever the last visibility was.
			mySession.setVisible(false);
			super.onDestroy();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			// Each surface gets its own sound controller and view; the flag is cleared so that the
			// new GL surface builds its scene.
			myIsSceneDisposed = false;
			mySoundController = new SoundController(Wallpaper.this, "sound");
			mySoundController.setVolume(SoundSettings.getVolume());
			myView = new WallpaperView(Wallpaper.this);
			myView.surfaceView.renderer.events.add(onGlSurfaceCreated);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			myView.setSize(width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			disposeScene();
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			myIsVisible = visible;
			mySession.setVisible(visible);
			// The volume is read here and applied on the GL thread. The job reads myIsVisible when
			// it runs, so the latest visibility wins when several changes are queued.
			final float volume = SoundSettings.getVolume();
			postToScene(new Runnable() {
				@Override
				public void run() {
					mySoundController.setVolume(volume);
					setSleeping(!myIsVisible);
				}
			});
		}

		/**
		 * The home screen's pages scroll the landscape, and its land's parallax, from its start (0)
		 * to its end (1).
		 */
		@Override
		public void onOffsetsChanged(final float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			// Kept so that a landscape loaded or laid out later scrolls to the current page.
			myXOffset = xOffset;
			postToScene(new Runnable() {
				@Override
				public void run() {
					Landscape landscape = myStageController.getStage().getLandscape();
					// There is no landscape before the first load.
					if (landscape != null) landscape.setScrollXRatio(xOffset);
				}
			});
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			if (myView != null) myView.surfaceView.onTouchEvent(event);
		}

		private void postToScene(final Runnable job) {
			// Jobs posted before the view, or before the scene is made, are dropped; createScene
			// reads myIsVisible itself.
			if (myView == null) return;
			myView.surfaceView.getThreadController().post(new Runnable() {
				@Override
				public void run() {
					if (myIsSceneDisposed || myStageController == null) return;
					job.run();
				}
			});
		}

		/**
		 * On the GL thread, once the GL surface is made.
		 */
		private void createScene() {
			// an earlier surface's scene may still be going on its own thread, so none of its state is kept
			myIsLandscapeLoaded = false;
			// Reset so that setSleeping below acts on the new controller.
			myIsSleeping = false;
			myPromoView = null;
			WallpaperView.Surface surface = myView.createSurface();
			YoStageContext.init(surface.stage);
			myModel = new WallpaperModel(Host.geti().getModel().getLocationManager());
			myModel.getLocationHolder().getLocation().onChange.add(onLocationChange);
			myStageController = new WallpaperStageController(this);
			surface.root.addChild(myStageController.obtainStage());
			surface.root.onResize.add(onResize);
			layoutScene();
			// Turned on here, then off again by setSleeping while the wallpaper is hidden.
			myModel.getLocationHolder().setWeatherAutoUpdate(true);
			setSleeping(!myIsVisible);
			selectLandscape(myModel.getLocationHolder().resolveLandscapeId());
		}

		/**
		 * The scene sleeps, its sounds and its weather updates pause, while the wallpaper is hidden.
		 */
		private void setSleeping(boolean value) {
			// The early return keeps requestSleep and releaseSleep paired.
			if (myIsSleeping == value) return;
			myIsSleeping = value;
			if (value) myStageController.requestSleep();
			else myStageController.releaseSleep();
			mySoundController.setPlay(!value);
			myModel.getLocationHolder().setWeatherAutoUpdate(!value);
		}

		/**
		 * On the GL thread: loads the landscape, then shows it (with the error of its load, if any);
		 * a load under way is dropped. No wait screen covers the scene, so the load is started here.
		 */
		private void selectLandscape(String landscapeId) {
			if (myLoadTask != null && !myLoadTask.isFinished()) myLoadTask.cancel();
			myLandscapeId = landscapeId;
			final LandscapeLoadTask task = AppStageController.createLoadTask(myStageController.getStage(), landscapeId);
			myLoadTask = task;
			task.onFinishSignal.add(new EventListener() {
				@Override
				public void onEvent(Event event) {
					// The listener removes itself; a cancelled task, or one that finishes after
					// disposal, is ignored.
					task.onFinishSignal.remove(this);
					if (task.isCancelled() || myIsSceneDisposed) return;
					onLandscapeLoaded(task);
				}
			});
			myView.getSurface().stage.getTaskManager().add(task);
			task.start();
		}

		/**
		 * A landscape that could not be made leaves the stage's sky landscape in its place. The
		 * first one installs the theme, which the offer's controls take.
		 */
		private void onLandscapeLoaded(LandscapeLoadTask task) {
			YoStage stage = myStageController.getStage();
			if (task.landscape == null) task.landscape = stage.getStubLandscape();
			// Each landscape shown is scrolled back to the page after its layouts.
			task.landscape.getOnAfterLayout().add(onLandscapeLayout);
			// Only the first landscape goes through the stage controller and brings up the offer;
			// later ones just replace it on the stage.
			if (myIsLandscapeLoaded) {
				stage.selectLandscape(task.landscape, task.getError());
				return;
			}
			myIsLandscapeLoaded = true;
			myStageController.loadLandscape(task);
			updatePromo();
		}

		/**
		 * The widgets offer shows while the settings say so.
		 */
		private void updatePromo() {
			// The offer waits for the first landscape, whose load installs the theme.
			boolean visible = myIsLandscapeLoaded && WallpaperSettings.isWidgetsOfferVisible();
			// Nothing to do when the offer is already in the wanted state.
			if (visible == (myPromoView != null)) return;
			RootDisplayObject root = myView.getSurface().root;
			if (!visible) {
				root.removeChild(myPromoView);
				myPromoView.dispose();
				myPromoView = null;
				return;
			}
			myPromoView = new WidgetsPromoView(this);
			root.addChild(myPromoView);
			layoutScene();
		}

		/**
		 * The scene fills the surface, with the offer in its middle.
		 */
		private void layoutScene() {
			RootDisplayObject root = myView.getSurface().root;
			float w = root.getWidth();
			float h = root.getHeight();
			myStageController.getStage().setSize(w, h);
			if (myPromoView == null) return;
			// Validated so that its size is known before centring: width 1080 and offer 600 give x
			// 240.
			myPromoView.validate();
			myPromoView.setX((float)Math.floor((w - myPromoView.getWidth()) / 2));
			myPromoView.setY((float)Math.floor((h - myPromoView.getHeight()) / 2));
		}

		/**
		 * On the main thread; the scene goes on the GL thread, then the view.
		 */
		private void disposeScene() {
			// Set first, so queued jobs and a GL surface made later do nothing.
			myIsSceneDisposed = true;
			final WallpaperView view = myView;
			final SoundController soundController = mySoundController;
			// the scene is taken here, as a next surface's scene may take the fields before the job runs
			final WallpaperStageController shownController = myStageController;
			final WallpaperModel shownModel = myModel;
			final LandscapeLoadTask shownLoadTask = myLoadTask;
			final WidgetsPromoView shownPromoView = myPromoView;
			view.surfaceView.renderer.events.remove(onGlSurfaceCreated);
			view.surfaceView.getThreadController().post(new Runnable() {
				@Override
				public void run() {
					// a scene still being made when the surface went is this thread's, in the fields
					boolean seen = shownController != null;
					WallpaperStageController stageController = seen ? shownController : myStageController;
					WallpaperModel model = seen ? shownModel : myModel;
					LandscapeLoadTask loadTask = seen ? shownLoadTask : myLoadTask;
					WidgetsPromoView promoView = seen ? shownPromoView : myPromoView;
					if (stageController != null) {
						if (loadTask != null && !loadTask.isFinished()) loadTask.cancel();
						if (promoView != null) promoView.dispose();
						stageController.dispose();
						// The model's listener is removed before the model is disposed.
						model.getLocationHolder().getLocation().onChange.remove(onLocationChange);
						view.getSurface().root.dispose();
						model.dispose();
					}
					// The fields are cleared only if they still hold this scene; a next surface's
					// scene that has already taken them is left alone.
					if (myStageController == stageController) {
						myPromoView = null;
						myStageController = null;
						myIsLandscapeLoaded = false;
						myIsSleeping = false;
					}
					// The sound controller and the view belong to this surface alone and are
					// always disposed.
					soundController.dispose();
					view.surfaceView.dispose();
				}
			});
		}

		public WallpaperModel getWallpaperModel() {
			// Set on the GL thread; null before the scene is made.
			return myModel;
		}

		public WallpaperView getWallpaperView() {
			return myView;
		}

		public SoundController getSoundController() {
			return mySoundController;
		}

		public WallpaperSession getWallpaperSession() {
			return mySession;
		}

		public Context getContext() {
			return Wallpaper.this;
		}
	}
}
