/*
 * Spawns Amelie clouds in the host's cloud field, both on a random timer and on demand. The timer
 * runs only while the controller is both enabled and playing. Each tick spawns in a random cloud
 * and then reschedules with a fresh random delay. Every spawn goes through callSpawnFunction: the
 * first call starts loading the Amelie texture atlas and defers its own callback until the load
 * finishes. Calls made while loading, or after a load error, are dropped.
 */
package yo.lib.stage.sky.clouds;

import rs.lib.Log2;
import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.texture.TextureAtlasLoadTask;
import rs.lib.util.ObjectUtils;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;

import yo.lib.stage.sky.clouds.classicCloudField.ClassicCloudField;

public class AmelieController {
	
	public static String ATLAS_URL = "stage/sky/amelie_clouds";
	
	public AmelieController (CumulusCloudsBox host) {
		myHost = host;
		// This 1000 ms delay is replaced by scheduleNextSpawn before each start.
		mySpawnTimer = new Timer(1000);
		mySpawnTimer.onTick.add(tickSpawn);
	}
	
	public void dispose () {
		mySpawnTimer.onTick.remove(tickSpawn);
		myHost = null;
	}
	
	public void setEnabled (boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		updateSpawnTimer();
	}
	
	public void setPlay (boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		updateSpawnTimer();
	}
	
	private void updateSpawnTimer () {
		boolean v = myIsEnabled && myIsPlay;
		// When the timer is already in the wanted state it is left alone, so a running countdown
		// is not restarted.
		if (mySpawnTimer.isRunning() == v) return;
		if (v) scheduleNextSpawn();
		else mySpawnTimer.stop();
	}
	
	private EventListener tickSpawn = new EventListener() {
		
		@Override
		public void onEvent (Event event) {
			spawnInRandomCloud();
			scheduleNextSpawn();
		}
	};
	
	private void callSpawnFunction (Runnable callback) {
		if (myPreloadTask == null) {
			// The first request starts the load, and its callback runs from onPreloadFinish.
			preload(callback);
			return;
		}
		// Requests made while loading are dropped, not queued; only the callback passed to preload
		// runs after the load.
		if (myPreloadTask.isRunning()) return;
		if (myPreloadTask.getError() != null) {
			return;
		}
		callback.run();
	}
	
	public void spawnInRandomCloud () {
		callSpawnFunction(spawnInRandomCloud2);
	}
	
	public void spawnInAll () {
		callSpawnFunction(spawnInAll2);
	}

	public boolean isReady () {
		String state = myHost.getStageModel().momentModel.weather.sky.clouds.getValue();
		// Only these three cloud states allow a surprise spawn.
		return ObjectUtils.equals(state, "partlyCloudy") || ObjectUtils.equals(state, "fair")
				|| ObjectUtils.equals(state, "mostlyCloudy");
	}

	private CumulusCloudsBox myHost;

	private Timer mySpawnTimer;

	private boolean myIsEnabled = false;

	private boolean myIsPlay = false;

	private TextureAtlasLoadTask myPreloadTask;
	
	private Runnable myPreloadCallback;
	
	private Runnable spawnInRandomCloud2 = new Runnable() {
		
		@Override
		public void run () {
			myHost.getField().getAmelieClouds().spawnInRandomCloud();
		}
	};
	
	private Runnable spawnInAll2 = new Runnable() {
		
		@Override
		public void run () {
			// Unlike the random-cloud spawn, a surprise requires a suitable cloud state and a
			// playing field.
			boolean v = isReady() && getField().isPlay();
			if (!v) return;
			myHost.getField().getAmelieClouds().spawnSurprise();
		}
	};

	private Task.FinishCallback onPreloadFinish = new Task.FinishCallback() {
		
		@Override
		public void onFinish (TaskEvent e) {
			// The atlas is assigned before the callback so that the deferred spawn has its
			// textures.
			myHost.getField().getAmelieClouds().atlas = myPreloadTask.getAtlas();
			if (myPreloadCallback != null) myPreloadCallback.run();
		}
	};

	private ClassicCloudField getField () {
		return myHost.getField();
	}

	private void preload (Runnable callback) {
		if (myPreloadTask != null) return;
		// The callback is kept even when a check below fails; the task then stays null, so a later
		// spawn call tries the load again.
		myPreloadCallback = callback;
		if (myHost == null) {
			if (Log2.debug) throw new RuntimeException("myHost is null");
			return;
		}
		if (myHost.stage == null) {
			if (Log2.debug) throw new RuntimeException("myHost.stage is null");
			return;
		}
		String url = myHost.getStageModel().clipDir + "/" + ATLAS_URL;
		myPreloadTask = new TextureAtlasLoadTask(myHost.stage.renderer, url);
		myPreloadTask.mode = 2;
		myPreloadTask.onFinishCallback = onPreloadFinish;
		myPreloadTask.start();
	}

	private void scheduleNextSpawn () {
		// The delay is a random value from 0 to 2400 seconds (up to 40 minutes), converted to ms;
		// for example, 90.5 gives 90500.
		Range w = new Range(0, 40 * 60);
		long dt = (long)(1000 * RandomUtil.randomInRange(w));
		mySpawnTimer.setDelay(dt);
		mySpawnTimer.start();
	}

}
