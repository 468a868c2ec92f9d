package yo.lib.stage.landscape;

import java.util.ArrayList;

import rs.lib.graphics.DisplayObject;

/**
 * Keeps the number of small things left lying in a landscape (gifts, sparks) within a limit: once
 * more are added, the oldest go. Those that have left the display tree are forgotten.
 */
public class ParticleManager {
	private final int myLimit;
	private final ArrayList<DisplayObject> myParticles = new ArrayList<DisplayObject>();

	public ParticleManager(int limit) {
		myLimit = limit;
	}

	public void add(DisplayObject particle) {
		// The loop walks backwards so that removing by index skips no entry.
		for (int i = myParticles.size() - 1; i >= 0; i--) {
			DisplayObject dob = myParticles.get(i);
			if (dob.parent == null || dob.isDisposed()) myParticles.remove(i);
		}
		myParticles.add(particle);
		while (myParticles.size() > myLimit) {
			// The oldest go first. A limit of 0 or less disposes even the particle just added.
			myParticles.remove(0).dispose();
		}
	}
}
