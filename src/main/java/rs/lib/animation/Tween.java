/*
 * Animates one property of a target from its current value toward the last given value, driven by
 * ticks of a 16 ms Timer. start() reads the start value through the property's getter, records the
 * uptime, starts the timer and tells onStart. Each tick runs step(), which blends toward the end
 * value and writes it through the setter. When the fraction reaches 1, step() stops the timer and
 * tells onEnd. setValues must come before start(), since step() reads the last value.
 */
package rs.lib.animation;

import android.os.SystemClock;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

/**
 * Moves a property of an object to a value over a duration, from the value it has at the start,
 * on the thread that made the tween. The property is read and written through its getter and
 * setter: a float property (setAlpha(float)), or an int colour property (setColor(int)) blended
 * by a ColorEvaluator. Only the last of the values is used. Its listeners hear of the start, the
 * end and a cancel.
 */
public class Tween extends Animation {
	private static final long FRAME_MS = 16;

	private Object myTarget;
	private final String myProperty;
	private final ColorEvaluator myEvaluator;
	private float[] myFloatValues;
	private Object[] myObjectValues;
	private int myDuration = 300;
	private final Timer myTimer = new Timer(FRAME_MS);
	private long myStartTime;
	private Object myStartValue;

	private final EventListener tickListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			step();
		}
	};

	public static Tween create(Object target, String property, float[] values) {
		Tween tween = new Tween(target, property, null);
		tween.setValues(values);
		return tween;
	}

	public static Tween create(Object target, String property, ColorEvaluator evaluator, Object[] values) {
		Tween tween = new Tween(target, property, evaluator);
		tween.setValues(values);
		return tween;
	}

	public static Tween ofFloat(Object target, String property, float[] values) {
		return create(target, property, values);
	}

	private Tween(Object target, String property, ColorEvaluator evaluator) {
		myTarget = target;
		myProperty = property;
		myEvaluator = evaluator;
		myTimer.onTick.add(tickListener);
	}

	public void setTarget(Object target) {
		myTarget = target;
	}

	public void setDuration(int ms) {
		myDuration = ms;
	}

	public void setValues(float[] values) {
		myFloatValues = values;
	}

	public void setFloatValues(float[] values) {
		setValues(values);
	}

	public void setValues(Object[] values) {
		myObjectValues = values;
	}

	public boolean isRunning() {
		return myTimer.isRunning();
	}

	public void start() {
		try {
			// The start value is read here, not when the tween is made, so the tween starts from
			// wherever the property is when start() is called.
			myStartValue = getValue();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Tween, no getter of " + myProperty + " on " + myTarget.getClass().getName(), e);
		}
		myStartTime = SystemClock.uptimeMillis();
		myTimer.start();
		for (int i = 0; i < myListeners.size(); i++) {
			myListeners.get(i).onStart(this);
		}
	}

	public void stop() {
		myTimer.stop();
	}

	public void cancel() {
		// A tween that is not running tells no listener of a cancel.
		if (!isRunning()) return;
		stop();
		for (int i = 0; i < myListeners.size(); i++) {
			myListeners.get(i).onCancel(this);
		}
	}

	private void step() {
		// With duration 300 and 150 ms elapsed, the fraction is 0.5; it is capped at 1 so late
		// ticks land on the end value, and a duration of 0 or less jumps straight to 1 without
		// dividing.
		float fraction = myDuration <= 0 ? 1 : Math.min(1, (SystemClock.uptimeMillis() - myStartTime) / (float) myDuration);
		Object value;
		if (myEvaluator != null) {
			value = myEvaluator.evaluate(fraction, myStartValue, myObjectValues[myObjectValues.length - 1]);
		} else {
			// The getter must return a float, which arrives boxed as Float, or this cast throws.
			float start = (Float) myStartValue;
			// Linear blend: start 0, last value 1 and fraction 0.5 give 0.5.
			value = start + (myFloatValues[myFloatValues.length - 1] - start) * fraction;
		}
		try {
			setValue(value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Tween, no setter of " + myProperty + " on " + myTarget.getClass().getName(), e);
		}
		// The value is written before this check, so the last step sets the property exactly to
		// the end value before onEnd.
		if (fraction < 1) return;
		myTimer.stop();
		for (int i = 0; i < myListeners.size(); i++) {
			myListeners.get(i).onEnd(this);
		}
	}

	private String capitalized() {
		// "alpha" becomes "Alpha", giving getAlpha and setAlpha; an empty property name throws
		// here.
		return Character.toUpperCase(myProperty.charAt(0)) + myProperty.substring(1);
	}

	private Object getValue() throws ReflectiveOperationException {
		return myTarget.getClass().getMethod("get" + capitalized()).invoke(myTarget);
	}

	private void setValue(Object value) throws ReflectiveOperationException {
		// The setter is looked up by exact parameter type: int with an evaluator, float otherwise.
		Class<?> type = myEvaluator != null ? int.class : float.class;
		myTarget.getClass().getMethod("set" + capitalized(), type).invoke(myTarget, value);
	}
}
