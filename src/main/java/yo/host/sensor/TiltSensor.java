package yo.host.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import rs.lib.event.EventDispatcher;
import rs.lib.stage.Point;

/**
 * How the device is tilted, from its rotation vector sensor: x the roll and y the pitch, in
 * radians, 0 when held upright facing the user. Each reading is told by onChange while started.
 */
public class TiltSensor {
    public EventDispatcher onChange = new EventDispatcher();

    private final SensorManager mySensorManager;
    private final Point myRotation = new Point();
    /**
     * These buffers are reused for every reading, so no arrays are allocated per event.
     */
    private final float[] myMatrix = new float[9];
    private final float[] myOrientation = new float[3];
    private boolean myIsStarted = false;

    private final SensorEventListener myListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            SensorManager.getRotationMatrixFromVector(myMatrix, event.values);
            SensorManager.getOrientation(myMatrix, myOrientation);
            // getOrientation fills azimuth, pitch and roll in that order, so index 2 is the roll.
            myRotation.x = myOrientation[2];
            // The pitch of a device held upright is -90 degrees.
            myRotation.y = myOrientation[1] + (float) (Math.PI / 2);
            // The event carries no data; listeners read the values through getRotation.
            onChange.dispatch(null);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public TiltSensor(Context context) {
        mySensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Does nothing on a device without the sensor.
     */
    public void start() {
        // Calling start again while started registers nothing more.
        if (myIsStarted) return;
        Sensor sensor = mySensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor == null) return;
        // This is set only once a listener is registered, so stop unregisters only what start
        // registered.
        myIsStarted = true;
        mySensorManager.registerListener(myListener, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        if (!myIsStarted) return;
        myIsStarted = false;
        mySensorManager.unregisterListener(myListener);
    }

    /**
     * This is always the same Point, and every reading overwrites it; copy it to keep a value.
     */
    public Point getRotation() {
        return myRotation;
    }
}
