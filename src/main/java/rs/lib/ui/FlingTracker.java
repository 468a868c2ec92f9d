/*
 * Records touch positions along the scroll axis and derives a release velocity from the last 150
 * ms of movement. It can also run its own 60 fps decay loop that dispatches per-frame scroll
 * distances as InertiaEvents. startTracking creates the sample list that addSample appends to and
 * computeVelocity reads. startInertia caps that velocity and starts the timer, which stops itself
 * once the velocity decays below minVelocity.
 */
package rs.lib.ui;

import android.view.MotionEvent;

import java.util.ArrayList;

import rs.lib.AppUtils;
import rs.lib.graphics.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.util.ObjectUtils;
import rs.lib.util.Timer;

public class FlingTracker {
	
	
	private EventListener frameListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			long now = System.currentTimeMillis();
			long dt = now - lastFrameTime;
			lastFrameTime = now;
			// Catches up on missed frames: 40 ms elapsed gives 2.4, rounded to 2 steps, while 8 ms
			// gives 0 steps and no movement.
			int steps = Math.round((float)dt / (1000f/60f));
			for (int step = 0; step < steps; step++) {
				float dist = velocity * AppUtils.scale * (1000f/60f);
				
				// A 5% loss per frame takes about 135 frames to fall from the 0.1 cap to 0.0001.
				velocity *= 0.95f;
				
				// The step whose decayed velocity falls below the threshold dispatches nothing.
				if (Math.abs(velocity) < minVelocity) {
					frameTimer.stop();
					break;
				}
				
				InertiaEvent ie = new InertiaEvent(dist);
				inertiaEvents.dispatch(ie);				
			}			
		}		
	};

	/** event dispatched each time when view should be scrolled 
	 * as a result of inertia after touch up */
	public EventDispatcher inertiaEvents = new EventDispatcher();
	
	private boolean horizontal = true;
	
	private float velocity = 0;
	
	private float minVelocity = 0.0001f;
	
	private float maxVelocity = 0.1f;
	
	private Timer frameTimer;
	
	private long lastFrameTime = -1;
	
	/**
	 * Null until startTracking; addSample does nothing before then.
	 */
	private ArrayList<MotionSample> samples;
	
	private String orientation = "horizontal";
	
	public FlingTracker() {
		frameTimer = new Timer((int)(1000f/60f));
		frameTimer.timerEvent.addListener(frameListener);
	}
	
	public void release() {
		frameTimer.timerEvent.removeListener(frameListener);
		frameTimer.stop();
		frameTimer = null;
	}
	
	public void startTracking(MotionEvent event) {
		samples = new ArrayList<MotionSample>();
		
		Point2 point = new Point2(horizontal ? event.getX() : event.getY(), 
				horizontal ? event.getY() : event.getX());
		
		long time = System.currentTimeMillis();
		samples.add(new MotionSample(time, point));
		
	}
	
	public void addSample(MotionEvent event) {
		if (samples == null)
			return;
		
		long time = System.currentTimeMillis();
		
		Point2 point = new Point2(horizontal ? event.getX() : event.getY(), 
				horizontal ? event.getY() : event.getX());
		
		MotionSample sample = new MotionSample(time, point);
		
		MotionSample last = samples.get(samples.size() - 1);
		if (last == null)
			return;
		
		// Each sample stores its movement and time since the previous sample, so summing them
		// gives the total over the kept window.
		sample.dx = point.x - last.point.x;
		sample.dt = time - last.time;
		
		samples.add(sample);
	}
	
	public float computeVelocity() {
		//trim off not needed samples, 150 ms old or more
		long now = System.currentTimeMillis();
		// Samples 150 ms or older at release are dropped, so only the final motion counts.
		while (samples.size() != 0 && now - samples.get(0).time >= 150)
			samples.remove(0);
		
		float velocity = 0;
		if (samples.size() != 0) {
			long dt = 0;
			long sdx = 0;
			for (int i = 0; i < samples.size(); i++) {
				MotionSample sample = samples.get(i);
				sdx += sample.dx;
				dt += sample.dt;
			}
			
			// Under 20 ms of recorded time yields 0 instead of a ratio over a very short span.
			if (dt < 20)
				return 0;
			// Example: 60 pixels over 30 ms at scale 2 give 60 / 2 / 30 = 1.0.
			velocity = (float)sdx / AppUtils.scale / dt;
		}
		return velocity;
	}
	
	public void startInertia() {		
		if (samples == null)
			return;
		
		// Capped to plus or minus maxVelocity, 0.1.
		velocity = computeVelocity();
		// Speeds are capped in both directions.
		if (velocity > maxVelocity)
			velocity = maxVelocity;
		else if (velocity < -maxVelocity)
			velocity = -maxVelocity;
				
		lastFrameTime = System.currentTimeMillis();
		frameTimer.start();	
	}
	
	public void reset() {
		velocity = 0;
		frameTimer.stop();
	}
	
	public void onTouchCancel(MotionEvent event) {
		
	}
	
	public void onTouchUp(MotionEvent event) {
		
	}

	public void setOrientation(String value) {
		if (ObjectUtils.equal(orientation, value))
			return;
		
		orientation = value;
		horizontal = !ObjectUtils.equal(orientation, "vertical");
	}
	

	public static class InertiaEvent extends Event {
		/**
		 * The distance is in pixels for one frame: velocity * scale * 16.67 ms.
		 */
		public InertiaEvent(float distance) {
			super("inertia");
			this.distance = distance;
		}	
		public float distance;
	}
}
