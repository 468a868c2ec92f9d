package yo.lib.stage.sky.planes;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.Image;
import rs.lib.texture.TextureAtlas;
import rs.lib.util.RandomUtil;

import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;

/**
 * Planes high in the sky, crossing it from one side to the other on the stage's clock.
 */
public class PlaneBox extends SkyPartBox {
	/**
	 * Sky widths a plane crosses per second.
	 */
	private static final float SPEED = 0.02f;

	/**
	 * Must be set before a plane is spawned.
	 */
	public TextureAtlas atlas;

	public PlaneBox(Sky sky) {
		super(sky);
		name = "PlaneBox";
	}

	/**
	 * Sends a plane across the upper half of the sky.
	 */
	public void debugSpawnPlane() {
		final Image plane = new Image(atlas.getTexture("plane"));
		final boolean toRight = Math.random() < 0.5;
		plane.setScaleX(toRight ? 1 : -1);
		// A plane enters from the edge it starts at, mirrored when it flies left.
		plane.setX(toRight ? 0 : getWidth());
		plane.setY(RandomUtil.randomFloat(0, getHeight() / 2));
		addChild(plane);
		getStageModel().ticker.tickSignal.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				// On a 1000 px wide sky a 50 ms tick moves it 1000 × 0.02 × 0.05 = 1 px; a
				// crossing takes 50 s.
				float dx = getWidth() * SPEED * getStageModel().ticker.elapsed / 1000f;
				plane.setX(plane.getX() + (toRight ? dx : -dx));
				// Once past either edge the plane stops listening to the clock and is disposed.
				if (plane.getX() >= 0 && plane.getX() <= getWidth()) return;
				getStageModel().ticker.tickSignal.remove(this);
				plane.dispose();
			}
		});
	}
}
