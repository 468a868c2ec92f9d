/*
 * Builds a landscape around a photo identified by a URI. For http or https URIs it first downloads
 * the remote landscape.ywlj file and then reads the manifest from disk; for other URIs it reads
 * the manifest straight from the URI. Either path joins the stage preload task as a successive
 * step. When the manifest arrives, it is stored in the shared LandscapeInfoCollection and init is
 * posted to the thread controller. Once attached, the landscape follows stage model changes and
 * rotates the parallax on each ticker tick while animation is allowed.
 */
package yo.lib.stage.landscape.photo;

import android.net.Uri;
import androidx.annotation.MainThread;

import java.util.List;

import rs.lib.AndroidHost;
import rs.lib.AppUtils;
import rs.lib.Range;
import rs.lib.Log2;
import rs.lib.event.EventMessage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventDispatcher;
import rs.lib.graphics.PixelSource;
import rs.lib.graphics.RootDisplayObject;
import rs.lib.task.CompositeTask;
import rs.lib.task.DelayTask;
import rs.lib.task.Task;
import rs.lib.task.TaskBuilder;
import rs.lib.task.TaskEvent;
import rs.lib.task.TaskWrapper;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeFileDownloadTask;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeManager;
import yo.lib.stage.landscape.LandscapeManifest;
import yo.lib.stage.landscape.LandscapeManifestDiskLoadTask;
import yo.lib.stage.landscape.ParallaxInfo;
import yo.lib.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.sky.SkyPart;

/**
 * Landscape that shows a photo loaded from disk or from the landscape server.
 */
public class PhotoLandscape extends Landscape {
	/**
	 * Identity of the landscape: its scheme picks the internet or disk path, and its string form
	 * is the key into LandscapeInfoCollection.
	 */
	private Uri myUrl;
	private boolean myIsFromInternet;
	/**
	 * Holds the latest manifest load task, which onLandscapeManifestLoad reads, so each new call
	 * to addLandscapeManifestDiskLoadTask replaces what the callback inspects.
	 */
	private LandscapeManifestDiskLoadTask myManifestDiskLoadTask;
	/**
	 * Kept as a field so doDispose can cancel it and doRetryContent can check its error.
	 */
	private Task myInternetLoadTask;
	
	/**
	 * Casts the event to EventMessage carrying a YoStageModelDelta and reacts only when that delta
	 * flags photo landscape animation.
	 */
	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (((YoStageModelDelta)((EventMessage)event).data).animatePhotoLandscapes) {
				updateParallaxAnimation();
			}
		}
	};
	
	/**
	 * Rotations per second, chosen by updateParallaxAnimation.
	 */
	private float myParallaxSpeedRps;
	
	private Task.FinishCallback onLandscapeManifestLoad = new Task.FinishCallback() {
		
		@Override
		@MainThread
		public void onFinish(TaskEvent event) {
			Log2.log("PhotoLandscape.onLandscapeInfoLoad(), error=" + myManifestDiskLoadTask.getError());
			LandscapeManifest manifest = myManifestDiskLoadTask.getResult();
			// Cancellation and error end the callback silently, leaving info untouched; a null
			// manifest without an error is treated as a hard failure below.
			if (myManifestDiskLoadTask.isCancelled()) return;
			if (myManifestDiskLoadTask.getError() != null) return;
			if (manifest == null) throw new RuntimeException("myManifestLoadTask.getResult() - info is null");
			LandscapeInfoCollection landscapeCollection = LandscapeInfoCollection.geti();
			String url = myUrl.toString();
			// Reuses an existing entry for the same URL string so every holder of that
			// LandscapeInfo sees the new manifest.
			info = landscapeCollection.get(url);
			if (info == null) {
				info = new LandscapeInfo(myUrl);
				landscapeCollection.put(info);
			}
			info.setManifest(manifest);
			Uri localUri = myManifestDiskLoadTask.getUrl();
			info.setLocalPath(localUri.toString().replace("file://", ""));
			// Info is still updated when disposed; only init is skipped.
			if (myIsDisposed) {
				Log2.warn("PhotoLandscape.onLandscapeManifestLoad(), This might be an expected condition. myManifestDiskLoadTask was not cancelled, but PhotoLandscape is disposed, parent=" + myManifestDiskLoadTask.getParent());
				return;
			}
			// Init is deferred through the thread controller, so disposal is checked again when
			// the runnable actually runs.
			getThreadController().post(new Runnable() {
				@Override
				public void run() {
					if (myIsDisposed) return;
					init(myYoStage, info);
				}
			});
		}
	};
	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			long dt = myYoStage.getModel().ticker.elapsed;
			// Clamps the frame time to 40 ms so a long stall advances the rotation by at most one
			// short step.
			if (dt > 40) {
				dt = 40;
			}
			// Degrees to advance, e.g. dt 20 ms at 0.1 rps gives 0.02 × 360 × 0.1 = 0.72 degrees.
			float da = (float)dt / 1000 * 360 * myParallaxSpeedRps;
			myParallaxRotationAngle += da;
			float cos = (float) Math.cos(myParallaxRotationAngle * Math.PI / 180);
			float sin = (float) Math.sin(myParallaxRotationAngle * Math.PI / 180);
			// Passes a point on the unit circle at the accumulated angle.
			setParallaxRotation(cos, sin);
		}
	};
	/**
	 * One instance serves every hit test; doGetLandPointAlpha resets it before each use.
	 */
	private PixelTransparencyImageHitCallback myImageHitCallback = new PixelTransparencyImageHitCallback();
	
	private float myParallaxRotationAngle = 0;
	private boolean myIsDebugParallaxAnimation = false;
	/**
	 * NaN means no debug speed override.
	 */
	private float myDebugParallaxSpeedRps = Float.NaN;
	
	public PhotoLandscape(Uri url) {
		myUrl = url;
		// Parallax defaults: the landscape drives its own animation, with zero land radius vector,
		// focal length 1 and land distance 1000.
		setOwnParallaxAnimation(true);
		setLandParallaxRadiusVector(0, 0);
		setParallaxFocalLength(1);
		setParallaxDistanceToLand(1E3f);
		String scheme = myUrl.getScheme().toLowerCase();
		// Only http and https, in any letter case, count as internet sources.
		myIsFromInternet = "http".equals(scheme) || "https".equals(scheme);
	}
	
	@Override
	protected void doDispose() {
		// An unfinished internet load is cancelled before base disposal so it cannot finish into a
		// disposed landscape.
		if (myInternetLoadTask != null) {
			if (!myInternetLoadTask.isFinished()) {
				myInternetLoadTask.cancel();
			}
			myInternetLoadTask = null;
		}
		super.doDispose();
	}
	
	@Override
	protected void doInit() {
	}

	/**
	 * Initializes sky, balloons and photo land with a default manifest, without loading content.
	 */
	public void cleanInit(YoStage stage) {
		myYoStage = stage;
		// Manifest size is 1024×768 scaled by display density, e.g. density 2 gives 2048×1536.
		float density = AppUtils.displayDensity;
		LandscapeInfo info = new LandscapeInfo(myUrl.toString());
		LandscapeManifest manifest = new LandscapeManifest();
		manifest.setWantSky(true);
		manifest.setWidth((int)(1024 * density));
		manifest.setHeight((int)(768 * density));
		info.setManifest(manifest);
		// The local info shadows the field until it is assigned here.
		this.info = info;
		
		mySkyPart = new SkyPart("sky");
		mySkyPart.setParallaxDistance(1E3f);
		myRootPart.add(mySkyPart);

		BalloonsPart balloonsPart = new BalloonsPart("balloons");
		// Balloons get a z range of 300–800, nearer than the sky and land, which both sit at
		// parallax distance 1000.
		balloonsPart.zRange = new Range(300, 800);
		myRootPart.add(balloonsPart);
		myLandPart = new PhotoLand("land");
		myLandPart.setParallaxDistance(1E3f);
		myRootPart.add(myLandPart);
		myRootPart.init();
	}
	
	@Override
	protected void doAttach() {
		myYoStage.getModel().onChange.add(onStageModelChange);
		// Evaluates animation at once instead of waiting for the next model change.
		updateParallaxAnimation();
	}
	
	@Override
	protected void doDetach() {
		myYoStage.getModel().onChange.remove(onStageModelChange);
		// Removes the tick listener only if updateParallaxAnimation had added it.
		if (myYoStage.getModel().ticker.tickSignal.has(tick)) {
			myYoStage.getModel().ticker.tickSignal.remove(tick);
		}
	}
	
	@Override
	protected void doContributePreloadTask(CompositeTask task, YoStage stage)  {
		if (myIsFromInternet) {
			// The wrapper builds the real task lazily on the main thread controller, which
			// createInternetLoadTask requires.
			myInternetLoadTask = new TaskWrapper(AndroidHost.geti().mainThreadController, new TaskBuilder() {
				@Override
				public Task build() {
					return createInternetLoadTask();
				}
			});
			// The internet wrapper is added through a DelayTask built with 2000 and the wrapper;
			// the wrapper itself stays in myInternetLoadTask for cancel and retry.
			DelayTask delayTask = new DelayTask(2 * 1000, myInternetLoadTask);
			task.add(delayTask, false, "successive");
			// Returning here keeps the disk path out of internet loads.
			return;
		}
		
		task.add(new TaskWrapper(AndroidHost.geti().mainThreadController, new TaskBuilder() {
			@Override
			public Task build() {
				return createDiskLoadTask();
			}
		}), false, "successive");
	}

	@MainThread
	private CompositeTask createInternetLoadTask() {
		if (Thread.currentThread() != AndroidHost.geti().mainThreadController.getThread()) throw new RuntimeException("Not main thread");
		final CompositeTask loadTask = new CompositeTask();
		loadTask.setName("PhotoLandscape.InternetLoadTask");
		// Targets landscape.ywlj under the base URL's /l/<shortId> folder.
		Uri uri = composeRemoteServerFileUrl(myUrl.toString(), "landscape.ywlj");
		String shortId = parseShortId(myUrl.toString());
		// Reuses a pending download of the same URL from LandscapeManager so one file is not
		// fetched twice.
		LandscapeFileDownloadTask downloadTask = LandscapeManager.geti().findPendingDownloadTask(uri.toString());
		if (downloadTask == null) {
			downloadTask = new LandscapeFileDownloadTask(uri, shortId);
		}
		final LandscapeFileDownloadTask downloadTask_ = downloadTask;
		// After a successful download, the manifest disk load is appended to this same composite,
		// pointed at the folder the file was saved in. The listener removes itself first so it
		// fires once.
		downloadTask.onFinishSignal.add(new EventListener() {
			
			@Override
			public void onEvent(Event event) {
				downloadTask_.onFinishSignal.remove(this);
				if (downloadTask_.isCancelled()) return;
				if (downloadTask_.getError() != null) return;
				Uri uri = Uri.parse(downloadTask_.getLocalUri().toString().replace("/landscape.ywlj", ""));
				addLandscapeManifestDiskLoadTask(loadTask, uri);
			}
		});
		loadTask.add(downloadTask, false, "successive");
		// contentLoadTaskStart runs once, on the first start of the composite.
		loadTask.onStartSignal.add(new EventListener() {
			
			@Override
			public void onEvent(Event event) {
				loadTask.onStartSignal.remove(this);
				contentLoadTaskStart(loadTask);
			}
		});
		return loadTask;
	}
	
	private CompositeTask createDiskLoadTask() {
		CompositeTask loadTask = new CompositeTask();
		loadTask.setName("PhotoLandscape.DiskLoadTask");
		// content URIs are rejected because the manifest loader is only given a URI it must read
		// directly.
		if ("content".equals(myUrl.getScheme().toLowerCase())) throw new RuntimeException("Such url load NOT supported at this level: " + myUrl);
		addLandscapeManifestDiskLoadTask(loadTask, myUrl);
		return loadTask;
	}
	
	@Override
	protected void doRetryContent() {
		Log2.log("PhotoLandscape.doRetryContent()");
		// Retries only when the previous internet load ended with an error, building a fresh
		// wrapper and starting it directly rather than through a preload composite.
		if (myInternetLoadTask != null && myInternetLoadTask.getError() != null) {
			myInternetLoadTask = new TaskWrapper(AndroidHost.geti().mainThreadController, new TaskBuilder() {
				@Override
				public Task build() {
					return createInternetLoadTask();
				}
			});
			myInternetLoadTask.start();
		}
	}

	private void addLandscapeManifestDiskLoadTask(CompositeTask loadTask, Uri uri) {
		myManifestDiskLoadTask = new LandscapeManifestDiskLoadTask(uri);
		// The manifest read is marked non-progressable; its finish callback fills info and
		// triggers init.
		myManifestDiskLoadTask.progressable = false;
		myManifestDiskLoadTask.onFinishCallback = onLandscapeManifestLoad;
		loadTask.add(myManifestDiskLoadTask);
	}

	@Override
	protected float doGetLandPointAlpha(float x, float y) {
		// Returns the highest alpha among land pixels hit at (x, y), or 0 when nothing is hit.
		myImageHitCallback.reset();
		stage.hitTest(myLandPart.getContentContainer(), x, y, myImageHitCallback);
		return myImageHitCallback.maxAlpha;
	}
	
	private class PixelTransparencyImageHitCallback extends RootDisplayObject.HitCallback {
		public float maxAlpha = 0;

		@Override
		public void process(PixelSource source, int x, int y) {
			int c = source.readPixel(x, y);
			// Takes the top byte of the ARGB pixel, e.g. 0x80FFFFFF gives 128/255 ≈ 0.50.
			float alpha = ((c >> 24) & 0xFF) / 255f;
			if (alpha > maxAlpha) {
				maxAlpha = alpha;
			}
		}
		
		/**
		 * Reset 'maxAlpha' property.
		 */
		public void reset() {
			maxAlpha = 0;
		}
	}
	
	private void updateParallaxAnimation() {
		ParallaxInfo parallaxInfo = info.getManifest().getParallaxInfo();
		YoStageModel stageModel = myYoStage.getModel();
		
		// Animation requires own animation, stage model and stage parallax permission, and either
		// manifest parallax data or debug mode with a loaded parallax texture.
		boolean wantAnimation = isOwnParallaxAnimation() && stageModel.toAnimatePhotoLanscapes() && myYoStage.isParallaxEnabled() && 
				(parallaxInfo != null || (myIsDebugParallaxAnimation && getPhotoLand().haveParallaxTexture()));
		EventDispatcher tickDispatcher = myYoStage.getModel().ticker.tickSignal;
		getPhotoLand().setParallaxEnabled(wantAnimation);
		if (wantAnimation) {
			// Speed priority: the debug override, then the manifest, then the default.
			myParallaxSpeedRps = ParallaxInfo.SPEED_RPS;
			if (parallaxInfo != null) {
				myParallaxSpeedRps = parallaxInfo.getSpeedRps();
			}
			if (!Float.isNaN(myDebugParallaxSpeedRps)) myParallaxSpeedRps = myDebugParallaxSpeedRps;
			// Guards against adding the tick listener twice when this is called repeatedly.
			if (!tickDispatcher.has(tick)) {
				tickDispatcher.add(tick);
			}
			return;
		}
		// The rotation is reset to (0, 0) only when a running animation stops.
		if (tickDispatcher.has(tick)) {
			tickDispatcher.remove(tick);
			setParallaxRotation(0, 0);
		}
	}
	/**
	 * Creates download task for a remote file which is part of this landscape bundle.
	 */
	public LandscapeFileDownloadTask createFileDownloadTask(String fileName) {
		// Same lookup as the internet manifest download, but for any file in the landscape folder.
		String url = info.getUrl();
		Uri uri = composeRemoteServerFileUrl(url, fileName);
		String shortId = parseShortId(url);
		LandscapeFileDownloadTask downloadTask = LandscapeManager.geti().findPendingDownloadTask(uri.toString());
		if (downloadTask == null) {
			downloadTask = new LandscapeFileDownloadTask(uri, shortId);
		}
		return downloadTask;
	}
	
	public static Uri composeRemoteServerFileUrl(String id, String fileName) {
		String url = LandscapeInfo.LANDSCAPE_BASE_URL + String.format("/l/%s", parseShortId(id)) + "/" + fileName;
		return Uri.parse(url);
	}

	public static String composeRemoteLandscapeId(String shortId) {
		return LandscapeInfo.LANDSCAPE_BASE_URL + String.format("/l/%s", shortId);
	}
	
	public static String composeThumbnailUrl(String shortId) {
		return LandscapeInfo.LANDSCAPE_BASE_URL + String.format("/l/%s", shortId) + "/thumb.jpg";
	}

	public static String parseShortId(String url) {
		Uri uri = Uri.parse(url);
		return parseShortId(uri);
	}
	
	public static String parseShortId(Uri uri) {
		List<String> pathSegments = uri.getPathSegments();
		// An id must have at least two path segments; the second one is the short id.
		if (pathSegments.size() < 2) throw new RuntimeException("pathSegments.size() is less than 2, url: " + uri);
		return pathSegments.get(1);
	}

	public void setUrl(Uri url) {
		myUrl = url;
	}

	public Uri getUrl() {
		return myUrl;
	}

	public PhotoLand getPhotoLand() {
		return (PhotoLand)myLandPart;
	}
	
	public void setDebugParallaxAnimation(boolean value) {
		// Unchanged values skip the recompute.
		if (myIsDebugParallaxAnimation == value) return;
		myIsDebugParallaxAnimation = value;
		updateParallaxAnimation();
	}
	
	public void setDebugParallaxSpeed(float speedRps) {
		if (myDebugParallaxSpeedRps == speedRps) return;
		myDebugParallaxSpeedRps = speedRps;
		updateParallaxAnimation();
	}
	
	@Override
	public String toString() {
		// Prefers the manifest name, then the URL.
		if (info != null && info.getManifest().getName() != null) {
			return info.getManifest().getName();
		}
		if (myUrl != null) return myUrl.toString();
		return super.toString();
	}
}
