/*
 * Loads a landscape's photo, optional depth map and optional parallax map into GL textures as one
 * composite task. For remote URLs it first queues downloads of the needed files through
 * PhotoLandscape, then queues texture load steps built from each texture's load callback builder.
 * On finish, cancellation or failure disposes every texture; a failed optional parallax load drops
 * only that texture. Scale is derived from the photo texture's sample count.
 */
package yo.lib.stage.landscape.photo;

import android.annotation.TargetApi;
import android.opengl.GLES20;
import android.os.Build;

import rs.lib.Log2;
import rs.lib.graphics.GlTexture;
import rs.lib.graphics.TextureLoadTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.DepthInfo;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.ParallaxInfo;

public class PhotoLoadTask extends CompositeTask {
	private PhotoLandscape myPhotoLandscape;
	private final LandscapeInfo myLandscapeInfo; // do not null this field
	private GlTexture myTexture;
	private GlTexture myDepthTexture;
	private TextureLoadTask myParallaxTextureLoadTask;
	private GlTexture myParallaxTexture;
	
	/**
	 * Set on successful finish to 1 / sampleCount, e.g. sampleCount 2 gives 0.5.
	 */
	public float scale = 1.0f;

	public PhotoLoadTask(PhotoLandscape photoLandscape, LandscapeInfo info) {
		myPhotoLandscape = photoLandscape;
		myLandscapeInfo = info;
	}

	@Override
	protected void doStart() {
		// The local path is set when the manifest is loaded, so this task must start after that.
		if (myLandscapeInfo.getLocalPath() == null) throw new RuntimeException("myLandscapeInfo.localPath missing");
		
		String url = myLandscapeInfo.getUrl();
		if (url == null) throw new RuntimeException("url is null");
		
		DepthInfo depthInfo = myLandscapeInfo.getManifest().getDepthInfo();
		
		ParallaxInfo parallaxInfo = myLandscapeInfo.getManifest().getParallaxInfo();
		
		// Any URL starting with "http" counts as remote, which includes https.
		boolean isRemoteFile = url.startsWith("http") || url.startsWith("https");
		
		if (isRemoteFile) {
			add(myPhotoLandscape.createFileDownloadTask("mask.png"));
			add(myPhotoLandscape.createFileDownloadTask("photo.jpg"));
			if (depthInfo != null) {
				add(myPhotoLandscape.createFileDownloadTask("depth_map.jpg"));
			}
			// The parallax map is fetched when the manifest declares parallax or debug logging is
			// on, and is added with the optional flag.
			if (parallaxInfo != null || Log2.debug) {
				add(myPhotoLandscape.createFileDownloadTask("parallax_map.jpg"), true);
			}
		}
		
		YoStage stage = myPhotoLandscape.getYoStage();

		myTexture = stage.getRenderer().createTexture();
		myTexture.label = "photo, landscape.name=" + myLandscapeInfo.getManifest().getName();
		PhotoTextureLoadTask.Builder photoLoadCallback = new PhotoTextureLoadTask.Builder(myTexture, myLandscapeInfo);
		photoLoadCallback.cleanAlphaForFirstPixelRow = true;
		myTexture.loadCallback = photoLoadCallback;
		add(photoLoadCallback.create(), false, "successive");

		if (depthInfo != null) {
			myDepthTexture = stage.getRenderer().createTexture();
			// Depth data uses a single-channel luminance texture.
			myDepthTexture.setFormat(GLES20.GL_LUMINANCE);
			myDepthTexture.label = "depth, landscape.name=" + myLandscapeInfo.getManifest().getName();
			DepthTextureLoadTask.Builder loadCallback = new DepthTextureLoadTask.Builder(myDepthTexture, myLandscapeInfo, "depth_map.jpg");
			myDepthTexture.loadCallback = loadCallback;
			add(loadCallback.create(), false, "successive");
		}
		
		if (parallaxInfo != null || Log2.debug) {
			myParallaxTexture = stage.getRenderer().createTexture();
			myParallaxTexture.setFormat(GLES20.GL_LUMINANCE);
			myParallaxTexture.label = "parallax, landscape.name=" + myLandscapeInfo.getManifest().getName();
			DepthTextureLoadTask.Builder loadCallback = new DepthTextureLoadTask.Builder(myParallaxTexture, myLandscapeInfo, "parallax_map.jpg");
			// parallax texture load is an optional operation
			myParallaxTexture.loadCallback = loadCallback;
			myParallaxTextureLoadTask = loadCallback.create();
			add(myParallaxTextureLoadTask, true, "successive");
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1) @Override
	public void doFinish(TaskEvent event) {
		super.doFinish(event);
		// A cancelled or failed composite releases every texture created in doStart.
		if (isCancelled() || myError != null) {
			if (myTexture != null) {
				myTexture.dispose();
				myTexture = null;
			}
			if (myDepthTexture != null) {
				myDepthTexture.dispose();
				myDepthTexture = null;
			}
			if (myParallaxTexture != null) {
				myParallaxTexture.dispose();
				myParallaxTexture = null;
			}
			return;
		}
		
		// A failed optional parallax load leaves the photo and depth textures in use.
		if (myParallaxTextureLoadTask != null && myParallaxTextureLoadTask.getError() != null) {
			myParallaxTexture.dispose();
			myParallaxTexture = null;
		}

		scale = 1.0f / myTexture.sampleCount;
	}

	public GlTexture getTexture() {
		return myTexture;
	}
	
	public GlTexture getDepthTexture() {
		return myDepthTexture;
	}

	public GlTexture getParallaxTexture() {
		return myParallaxTexture;
	}
}
