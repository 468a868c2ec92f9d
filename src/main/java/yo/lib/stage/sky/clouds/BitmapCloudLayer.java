/*
 * Tracks the scrolling phase of a tiled cloud texture and writes it into a four-float vector. From
 * the pixel speed and texture size it derives, per axis, the time in ms to scroll one texture
 * length. When any parameter changes, it shifts the stored offsets so the phase at the current
 * time does not jump. No work is done until a texture size is set. Axes are swapped when the layer
 * is at least as wide as it is tall.
 */
package yo.lib.stage.sky.clouds;

import rs.lib.Log2;
import rs.lib.graphics.Point2;
import rs.lib.graphics.Size;

public class BitmapCloudLayer {
	private int myHeight;
	private int myWidth;
	private float myXPeriodMs;
	private float myYPeriodMs;
	private Point2 myPixelPerSecond = new Point2(0, 0);
	private Point2 myPeriodMs = new Point2(0, 0);
	private double myOffsetX = 0;
	private double myOffsetY = 0;
	private Size myTextureSize;
	private float[] myConstantVector = new float[] { 0, 0, 0, 0 };

	private void update () {
		// Speed and size set earlier are applied once setTextureSize calls update.
		if (myTextureSize == null) return;

		float speedX = myPixelPerSecond.x;
		float speedY = myPixelPerSecond.y;

		boolean requiresFlipping = myWidth >= myHeight;
		// When flipped, the texture height is used along x and the width along y.
		int w = (int)(requiresFlipping ? myTextureSize.height : myTextureSize.width);
		int h = (int)(requiresFlipping ? myTextureSize.width : myTextureSize.height);

		// Period = texture length / speed × 1000; for example, 512 px at 16 px/s gives 32000 ms,
		// and zero speed gives period 0, meaning no motion on that axis.
		myXPeriodMs = speedX == 0 ? 0 : w / speedX * 1000;
		myYPeriodMs = speedY == 0 ? 0 : h / speedY * 1000;

		// update offset each time we change parameters
		long t = (long)((double)System.currentTimeMillis() / Log2.timeScale);
		// The old phase is offset + t/oldPeriod; subtracting t/newPeriod below keeps the phase at
		// time t unchanged, so a speed change does not make the texture jump.
		double oxaux = myOffsetX + (myPeriodMs.x == 0 ? 0 : (double)t / myPeriodMs.x);
		double oyaux = myOffsetY + (myPeriodMs.y == 0 ? 0 : (double)t / myPeriodMs.y);
		myOffsetX = oxaux - (myXPeriodMs == 0 ? 0 : (double)t / myXPeriodMs);
		myOffsetY = oyaux - (myYPeriodMs == 0 ? 0 : (double)t / myYPeriodMs);

		// save the actual period
		myPeriodMs = new Point2(myXPeriodMs, myYPeriodMs);

		updateConstantVector(t);
	}

	public void updateConstantVector (long t) {
		boolean requiresFlipping = myWidth >= myHeight;

		double px = myOffsetX + (myPeriodMs.x == 0 ? 0 : (double)t / myPeriodMs.x);
		double py = myOffsetY + (myPeriodMs.y == 0 ? 0 : (double)t / myPeriodMs.y);

		// Only the fractional part is kept, so 2.75 gives 0.75 and -0.25 also gives 0.75.
		double fx = px - Math.floor(px);
		double fy = py - Math.floor(py);

		// When flipped, entry 0 takes the y phase and entry 1 the negated x phase. Entries 2 and 3
		// stay 0.
		myConstantVector[0] = (float)(requiresFlipping ? fy : fx);
		myConstantVector[1] = (float)(requiresFlipping ? -fx : -fy);
	}

	public void setPixelPerSecond (float dx, float dy) {
		// Equal values skip the recomputation, so the offsets are not rebased needlessly.
		if (myPixelPerSecond.x == dx && myPixelPerSecond.y == dy) return;
		myPixelPerSecond.x = dx;
		myPixelPerSecond.y = dy;
		update();
	}

	public void setSize (int width, int height) {
		if (myWidth == width && myHeight == height) return;
		myWidth = width;
		myHeight = height;
		update();
	}

	public void setTextureSize (Size value) {
		setTextureSize((int)value.width, (int)value.height);
	}

	public void setTextureSize (int w, int h) {
		// The first texture size is stored, later ones are copied in; either recomputes, so a speed
		// and size set before it take effect.
		if (myTextureSize == null) myTextureSize = new Size(w, h);
		else {
			myTextureSize.width = w;
			myTextureSize.height = h;
		}
		update();
	}

	/**
	 * The internal array is returned, so holders see later updates in place.
	 */
	public float[] getConstantVector () {
		return myConstantVector;
	}

}
