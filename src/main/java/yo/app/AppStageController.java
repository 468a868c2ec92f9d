package yo.app;

import android.net.Uri;

import java.io.File;

import rs.lib.AppUtils;
import rs.lib.graphics.Stage;
import rs.lib.sound.SoundController;

import yo.host.sensor.TiltSensor;
import yo.host.theme.YoStageController;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeClassLoadTask;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.stage.landscape.photo.PhotoLandscape;
import yo.lib.stage.model.YoStageModel;

/**
 * The main screen's stage: made on the view's renderer, with the sounds of the app and parallax
 * from the device's tilt where the device has it; it loads a landscape by id, a built-in one by
 * its class, a photo one from its url or file.
 */
public class AppStageController extends YoStageController {
	private final YoStageModel myModel;
	private final Stage myRenderer;
	private final SoundController mySoundController;
	private final TiltSensor myTiltSensor;

	public AppStageController(YoStageModel model, Stage renderer, SoundController soundController, TiltSensor tiltSensor) {
		myModel = model;
		myRenderer = renderer;
		mySoundController = soundController;
		myTiltSensor = tiltSensor;
	}

	@Override
	protected YoStage createStage() {
		YoStage stage = new YoStage(myModel, myRenderer, mySoundController);
		stage.name = "YoStage App";
		stage.setParallaxEnabled(!AppUtils.parallaxUnsupported);
		setSensorSource(myTiltSensor);
		this.stage = stage;
		return stage;
	}

	@Override
	protected void applyStageOptions() {
		stage.setParallaxEnabled(!AppUtils.parallaxUnsupported);
	}

	/**
	 * A task that makes the landscape and loads it, not started.
	 */
	public LandscapeLoadTask createLoadTask(String landscapeId) {
		if (!landscapeId.contains("/")) return new LandscapeClassLoadTask(stage, landscapeId);
		LandscapeLoadTask task = new LandscapeLoadTask(stage, landscapeId);
		Uri uri = landscapeId.startsWith("/") ? Uri.fromFile(new File(landscapeId)) : Uri.parse(landscapeId);
		PhotoLandscape landscape = new PhotoLandscape(uri);
		landscape.cleanInit(stage);
		task.landscape = landscape;
		task.add(landscape.createPreloadTask(stage));
		return task;
	}
}
