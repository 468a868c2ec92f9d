/*
 * Draws lightning sprites in the sky, one for each thunderbolt flash, using textures from an atlas
 * that is loaded the first time a bolt starts. The box listens to the stage's thunder model events
 * only while its content is visible. A bolt start triggers the preload, a flash start adds a
 * sprite keyed by the bolt's uin and placed by the bolt's pan, and a flash end removes that
 * sprite. Flashes that arrive while the atlas is still loading, or after a load error, draw
 * nothing. doLayout scales every live sprite to the box height, with a random shrink.
 */
package yo.lib.stage.sky.lightening;

import java.util.HashMap;
import java.util.Set;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.Sprite;
import rs.lib.graphics.Texture;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.texture.TextureAtlas;
import rs.lib.texture.TextureAtlasLoadTask;
import rs.lib.util.Strings;

import yo.lib.stage.model.ThunderModel;
import yo.lib.stage.model.thunder.Thunderbolt;
import yo.lib.stage.model.thunder.ThunderboltEvent;
import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;

public class LighteningBox extends SkyPartBox {
	/**
	 * Joined to the stage model's clipDir in preload() to form the atlas path.
	 */
	private static final String TEXTURE_PATH = "stage/sky/lightening";
	/**
	 * Wrap point of the frame counter in onBoltFlashStart.
	 */
	private static final int N_SAMPLES = 7;
	private TextureAtlasLoadTask myPreloadTask;
	private TextureAtlas myAtlas;
	/**
	 * Only the first bolt start does anything: it starts the atlas load. Later starts fall through
	 * because myPreloadTask is already set.
	 */
	private EventListener onBoltStart = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (myPreloadTask == null) {
				preload();
				return;
			}
			
		}
	};
	private EventListener onBoltFlashStart = new EventListener() {
		@Override
		public void onEvent(Event event) {

			if (myPreloadTask == null) return;
			ThunderboltEvent e = (ThunderboltEvent)event;
			Thunderbolt bolt = e.getBolt();
			// While the atlas is loading or has failed, this flash gets no sprite, so the matching
			// flash end finds no map entry and returns.
			if (myPreloadTask.isRunning()) return;
			if (myPreloadTask.getError() != null) return;
			
			if (myAtlas == null) Log2.error("LighteningBox, myAtlas is null");
			// myLightningFrameIndex starts at 1 and goes back to 1 when it reaches 7, so
			// successive flashes pass the indexes 2 through 7 to Strings.pad.
			Texture t = myAtlas.getTexture("lightening_" + Strings.pad(myLightningFrameIndex + 1));
			Sprite sample = new Sprite(t);
			
			myLightningFrameIndex++;
			if (myLightningFrameIndex == N_SAMPLES) myLightningFrameIndex = 1;
			
			Lightening lightening = new Lightening(sample);
			
			// A duplicate uin is only logged; the put below replaces the earlier entry.
			if (myBoltToLightening.get(bolt.getUin()) != null) Log2.error("LighteningBox.onBoltFlathStart(), myBoltToLightening map item is already reserved");
			
			myBoltToLightening.put(bolt.getUin(), lightening); 
			addChild(lightening);

			// Pan -1 centers the sprite on x 0 and pan 1 centers it on myWidth. For example, width
			// 1000, pan 0.5 and sprite width 100 give x = 1000*1.5/2 - 50 = 700.
			lightening.setX(myWidth * (bolt.pan + 1)/2 - sample.getWidth()/2);
			
			// Scale and Y are not set here; doLayout applies them to every sprite in the map.
			invalidate();

		}
	};
	private EventListener onBoltFlashEnd = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (myPreloadTask == null) return;
			ThunderboltEvent e = (ThunderboltEvent)event;
			Thunderbolt bolt = e.getBolt();
			Lightening lightening = myBoltToLightening.get(bolt.getUin());
			if (lightening == null) return;
			if (lightening.parent != null) {
				removeChild(lightening);
			}
			else {
				Log2.error("LighteningBox.onBoltFinish(), lightening parent not found, uin=" + bolt.getUin());
			}
			
			// Removed even when the sprite had no parent, so a later flash with the same uin
			// starts with an empty slot.
			myBoltToLightening.remove(bolt.getUin());
		}
	};
	private EventListener onBoltFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (myPreloadTask == null) return;
		}
	};
	private Task.FinishCallback onPreloadFinish = new Task.FinishCallback() {
		@Override
		public void onFinish(TaskEvent event) {
			// On failure myAtlas stays null and isPreloaded() stays false, and preload() returns
			// this same task instead of starting a new load.
			if (myPreloadTask.getError() == null) {
				myAtlas = myPreloadTask.getAtlas();
			}
			else {
				Log2.error("LighteningBox texture load error...\n" + myPreloadTask.getError());
			}
		}
	};
	private int myLightningFrameIndex = 1;
	private HashMap<String, Lightening> myBoltToLightening = new HashMap<String, Lightening>();
	
	public LighteningBox(Sky sky) {
		super(sky);
	}
	/**
	 * Listeners are attached only while the content is visible, so bolts that happen while hidden
	 * neither trigger the preload nor add sprites.
	 */
	@Override
	protected void doContentVisible(boolean value) {
		ThunderModel thunderModel = getSkyModel().stageModel.thunder;
		if (value) {
			thunderModel.onStart.add(onBoltStart);
			thunderModel.onFlashStart.add(onBoltFlashStart);
			thunderModel.onFlashEnd.add(onBoltFlashEnd);
			thunderModel.onFinish.add(onBoltFinish);
		}
		else {
			thunderModel.onStart.remove(onBoltStart);
			thunderModel.onFlashStart.remove(onBoltFlashStart);
			thunderModel.onFlashEnd.remove(onBoltFlashEnd);
			thunderModel.onFinish.remove(onBoltFinish);
		}
	}
	@Override
	protected void doLayout() {
		float scale;
		Set<String> keys = myBoltToLightening.keySet();
		for(String uin: keys) {
			Lightening lightening = myBoltToLightening.get(uin);
			// The target scale makes the sprite 5% taller than the box: box height 500 and texture
			// height 350 give 525/350 = 1.5. In 40% of passes it is reduced by up to 0.5, giving
			// 1.0 to 1.5, and every layout pass draws new random values.
			scale = (myHeight + myHeight * 0.05f) / lightening.getBody().getHeight();
			if (Math.random() < 0.4f) scale -= Math.random()/2;
			lightening.setScaleX(scale);
			lightening.setScaleY(scale);
			// Raises the sprite by a tenth of its unscaled body height.
			lightening.setY(-lightening.getBody().getHeight() * 0.1f);
		}
	}
	/**
	 * Any call after the first returns the existing task, whether it is running, finished or
	 * failed.
	 */
	public TextureAtlasLoadTask preload () {
		if (myPreloadTask != null) return myPreloadTask;
		String path = getSkyModel().stageModel.clipDir + "/" + TEXTURE_PATH;
		myPreloadTask = new TextureAtlasLoadTask(stage.renderer, path);
		myPreloadTask.onFinishCallback = onPreloadFinish;
		myPreloadTask.start();
		return myPreloadTask;
	}
	public boolean isPreloaded() {
		return myAtlas != null;
	}
	/**
	 * Uses the index as given, with no wrap, and needs the atlas to be loaded already (see
	 * isPreloaded).
	 */
	public Lightening createLightening(int index) {
		Texture t = myAtlas.getTexture("lightening_" + Strings.pad(index));
		Sprite sample = new Sprite(t);
		return new Lightening(sample);
	}
}
