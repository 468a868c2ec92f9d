package rs.lib.motion;

import rs.lib.Log2;
import rs.lib.graphics.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

public class VerticalStick {
    /**
     * Shared frame rate of the ticker
     */
    private static float frameRate = 25;
    /**
     * "Up" vertical angle, higher values will be reflected to lower
     */
    public float maxAngle = 90f;
    /**
     * Whether this stick is enabled
     */
    private boolean enabled = false;
    /**
     * If this stick should update
     */
    private boolean dirty = false;
    /**
     * Spring stiffness, acceleration per unit of angle
     */
    private float scale = 1;
    /**
     * A value from 0 to 1 of velocity persistence.
     */
    private float damping = 0.8f;
    /**
     * An angle-like value for acceleration
     */
    private float offset = 0;
    /**
     * The angle, in degrees, calculated from acceleration sum
     */
    private float angle = 0;
    /**
     * Previous angle; the velocity is its difference with the current angle
     */
    private float prevAngle = 0;
    /**
     * Time step of a tick, in seconds
     */
    private float timeStep;
    private boolean disposed = false;
    private Timer ticker;
    public EventDispatcher changeDispatcher;
    protected DisplayObject target;
    private String name;
    private EventListener tickListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (disposed) {
                Log2.warn("VerticalStick.tick(), the object instanceof already disposed");
                return;
            }
            tick();
            updateRotation();
        }
    };

    public VerticalStick() {
        this(null);
    }

    public VerticalStick(DisplayObject target) {
        this.target = target;
        changeDispatcher = new EventDispatcher();
        timeStep = 1 / frameRate;
        // Tick interval in milliseconds scaled by Log2.timeScale, e.g. 25 fps gives 40 ms at scale
        // 1.
        long interval = (long) (Math.max(0, timeStep * 1000) * Log2.timeScale);
        ticker = new Timer(interval);
        ticker.dispatcher.addListener(tickListener);
        // Enabled from the start, but the ticker only runs once a setter marks the stick dirty.
        enabled = true;
        updateTicker();
    }

    public void dispose() {
        ticker.dispatcher.removeListener(tickListener);
        ticker.stop();
        disposed = true;
    }

    /**
     * Verlet step: prevAngle holds the previous angle, so the next angle is angle + damping*(angle
     * - previous) + acceleration*dt². With dt 0.04 and acceleration 100 that adds 0.16 degrees.
     */
    private void tick() {
        float a = computeAcceleration();
        float d = angle - prevAngle;
        float dddt = a * timeStep * timeStep;
        a = damping * d + dddt;
        float newAngle = angle + a;
        prevAngle = angle;
        boolean toEdge = false;
        // At a limit the stored previous angle is mirrored around the limit, so the next step
        // moves back and the stick bounces.
        if (newAngle > maxAngle) {
            newAngle = maxAngle;
            prevAngle = newAngle - prevAngle + newAngle;
            toEdge = true;
        } else if (newAngle < -90) {
            prevAngle = -90 - prevAngle + -90;
            newAngle = -90;
            toEdge = true;
        }
        setAngle(newAngle);
        d = Math.abs(d);
        dddt = Math.abs(dddt);
        // Stops when motion and acceleration together are under 0.01, or when motion is small at a
        // limit; otherwise keeps ticking.
        if (!(d + dddt < 0.01f) && (!(d < 0.01f) || !toEdge)) {
            return;
        }
        // at rest - disable ticker
        dirty = false;
        updateTicker();
    }

    private float computeAcceleration() {
        return -angle * scale + offset;
    }

    private void updateRotation() {
        applyAngle(angle);
    }

    protected void applyAngle(float angle) {
        if (target == null) return;
        // value is in degrees, so convert to radians
        target.setRotation((float) (angle * Math.PI / 180));
    }

    public DisplayObject getTarget() {
        return target;
    }

    public void setTarget(DisplayObject target) {
        this.target = target;
        updateRotation();
    }

    public void setScale(float scale) {
        if (this.scale == scale) {
            return;
        }
        this.scale = scale;
        dirty = true;
        updateTicker();
    }

    public void setOffset(float offset) {
        if (this.offset == offset) {
            return;
        }
        this.offset = offset;
        dirty = true;
        updateTicker();
    }

    /**
     * Previous angle equals the current one, so the stick starts again with zero motion.
     */
    public void reset() {
        setAngle(0);
        prevAngle = angle;
        updateRotation();
    }

    public void setDamping(float damping) {
        this.damping = damping;
        dirty = true;
        updateTicker();
    }

    public void setEnabled(boolean value) {
        if (enabled == value) {
            return;
        }
        enabled = value;
        updateTicker();
    }

    /**
     * The ticker runs only while the stick is both enabled and dirty; it is started or stopped
     * only on a change.
     */
    private void updateTicker() {
        boolean shouldRun = enabled && dirty;
        if (ticker.isRunning() == shouldRun) {
            return;
        }
        if (shouldRun) {
            ticker.start();
        } else {
            ticker.stop();
        }
    }

    /**
     * Listeners are told only about real changes of the angle.
     */
    private void setAngle(float value) {
        if (angle == value) {
            return;
        }
        angle = value;
        changeDispatcher.dispatchEvent(null);
    }

    public void setName(String value) {
        name = value;
    }
}
