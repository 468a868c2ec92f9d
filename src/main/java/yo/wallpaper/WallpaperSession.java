package yo.wallpaper;

import android.content.Context;

import yo.host.sensor.TiltSensor;

/**
 * An engine's life with the system: the device's tilt, which moves the scene's parallax, read
 * while the wallpaper is seen.
 */
public class WallpaperSession {
	private final TiltSensor mySensorSource;

	public WallpaperSession(Context context) {
		mySensorSource = new TiltSensor(context);
	}

	public TiltSensor getSensorSource() {
		return mySensorSource;
	}

	/**
	 * The tilt sensor runs only while the wallpaper is visible. Hiding the wallpaper stops it.
	 */
	public void setVisible(boolean value) {
		if (value) mySensorSource.start();
		else mySensorSource.stop();
	}
}
