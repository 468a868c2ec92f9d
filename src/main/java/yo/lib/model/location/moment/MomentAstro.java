/*
 * Keeps the sun and moon state for the host's current moment and location and recomputes it only
 * when needed. Location and moment change events call invalidate, and so does a one-minute timer
 * while the object is enabled with live tracking on. invalidate marks the state stale and flags an
 * astro delta on the host; apply then recomputes it once through a SunMoonStateComputer.
 * setEnabled(true) must come before apply or isNight, because it creates the computer and exposes
 * its state.
 */
package yo.lib.model.location.moment;

import java.util.Date;

import rs.lib.astro.SunMoonState;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.cache.ImageCache;
import rs.lib.util.Strings;
import rs.lib.util.Timer;

import yo.lib.model.location.LocationInfo;

public class MomentAstro {
	private boolean myIsValid;
	private MomentModel myHost;
	public SunMoonState sunMoonState;
	private boolean myIsEnabled;
	private SunMoonStateComputer mySunMoonStateComputer;
	public float debugSunElevation = Float.NaN;
	private EventListener onLocationChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			invalidate();
		}
	};
	private EventListener onMomentChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			invalidate();
		}
	};
	private boolean myIsLiveTracking;
	private Timer myLiveTimer;
	private EventListener onLiveTick = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			// Each live tick recomputes, pushes the change through the host's apply and clears the
			// shared image cache.
			invalidate();
			
			myHost.apply();
			ImageCache.getInstance().getCache().clear();
		}
	};
	/**
	 * Live refresh interval in milliseconds, one minute.
	 */
	private static long PLANETS_UPDATE_DELAY = 60000;

	public MomentAstro(MomentModel locationManager) {
		myIsValid = false;
		myIsEnabled = false;
		myHost = locationManager;
	}
	
	public void dispose() {
		setEnabled(false);
		mySunMoonStateComputer = null;
		sunMoonState = null;
	}
	
	public void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;

		validateLiveTimer();

		if (!value) {
			myHost.location.onChange.remove(onLocationChange);
			myHost.moment.changeSignal.remove(onMomentChange);
			return;
		}
		
		// The computer is kept across disable and re-enable, and sunMoonState refers to its state
		// object, so each compute updates that object in place.
		if (mySunMoonStateComputer == null) mySunMoonStateComputer = new SunMoonStateComputer();
		sunMoonState = mySunMoonStateComputer.state;
		invalidate();
		
		myHost.location.onChange.add(onLocationChange);
		myHost.moment.changeSignal.add(onMomentChange);
	}
	
	public void setLiveTracking(boolean value) {
		if (myIsLiveTracking == value) return;
		myIsLiveTracking = value;

		validateLiveTimer();
	}
	
	private void validateLiveTimer() {
		// The timer exists only when both enabled and live tracking are on; this creates or tears
		// it down to match and does nothing when it already matches.
		boolean want = myIsEnabled && myIsLiveTracking;
		boolean have = (myLiveTimer != null);
		if (have == want) return; 
		if (!want) {
			myLiveTimer.onTick.remove(onLiveTick);
			myLiveTimer.stop();
			myLiveTimer = null;
		}
		else {
			myLiveTimer = new Timer(PLANETS_UPDATE_DELAY);
			myLiveTimer.onTick.add(onLiveTick);
		}
	}
	
	public void invalidate() {
		myIsValid = false;
		myHost.requestDelta().astro = true;
	}
	
	public void apply() {
		if (myIsValid) return;
		validate();
		myIsValid = true;
	}
	
	private void validate() {
		LocationInfo info = myHost.location.getInfo();
		// Without location info nothing is computed, yet apply still marks the state valid until
		// the next invalidate.
		if (info == null) return;
		Date date = myHost.moment.getGmtView();
		mySunMoonStateComputer.setDate(date);
		mySunMoonStateComputer.compute(info.getEarthPosition());
		if (!Float.isNaN(debugSunElevation)) {
			sunMoonState.sunState.elevation = debugSunElevation;
		}
		// The timer is restarted after every computation so the next tick comes a full minute
		// later; it stays stopped while the moment is not live.
		if (myLiveTimer != null) {
			myLiveTimer.stop();
			if (!myHost.moment.isLive() && myHost.location != null) return;
			myLiveTimer.start();
		}
	}
	
	public boolean isNight() {
		apply();
		// Night means the sun, or the debug elevation when one is set, is below the horizon.
		return sunMoonState.sunState.elevation < 0;
	}
	
	@Override
	public String toString() {
	    StringBuilder sb = new StringBuilder();
		if (sunMoonState == null) {
			return null;
		}
		sb.append("sun \n" + Strings.indent(sunMoonState.sunState.toString()));
		sb.append("\nmoon \n" + Strings.indent(sunMoonState.moonState + "\nphase " + sunMoonState.moonPhase + "\ngrows " + sunMoonState.moonGrowing));
		return sb.toString();
	}
}
