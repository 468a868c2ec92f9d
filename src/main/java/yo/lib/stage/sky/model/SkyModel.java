/*
 * Holds the sky's screen geometry and turns astronomy into pixels and colors. Sun and moon
 * azimuths become X across the width, and elevations become Y within the height below the screen
 * top. The sun's elevation selects a sky color gradient, which the mist cover then tints. Every
 * setter and every stage model change records what changed in one pending SkyModelDelta through
 * requestDelta(), which also invalidates a deferred action; when that action runs, validate
 * dispatches the delta once on onChange and clears it. The gradient stays cached until a stage
 * change affecting astronomy, weather or air drops it, and the sun's vertical angle range follows
 * the day's noon elevation.
 */
package yo.lib.stage.sky.model;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.Log2;
import rs.lib.astro.AstroPosition;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.color.AlphaColor;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.gradient.GradientPoint;
import rs.lib.gradient.GradientUtil;
import rs.lib.graphics.Point2;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

public final class SkyModel {
	/**
	 * Distances handed to the mist cover: TOP_DISTANCE colors the gradient's top (ratio 0) and
	 * HORIZON_DISTANCE colors its bottom (ratio 255).
	 */
	public final static float HORIZON_DISTANCE = 7000;
	public final static float TOP_DISTANCE = 2000;
	public static float DEFAULT_SUN_DIAMETER = 60;
	public static int BOTTOM_OVERCAST_COLOR = 0x9DAAB2;
	public static int TOP_OVERCAST_COLOR = 0xACC3D6;
	private SkyModelDelta myDelta;

	/**
	 * Sun elevation at local noon of the current day, refreshed by updateMaxSunElevation.
	 */
	private double myMaxSunElevation = 0;
	/**
	 * Height reserved at the top of the screen. It is divided by the scale before being taken away
	 * from the height available to the sun and moon.
	 */
	private float myScreenTopY = 0;
	private static float DEFAULT_VERTICAL_ANGLE = 40;
	private static float SUN_INVISIBLE_ELEVATION = -2;
	public static float DEFAULT_MOON_DIAMETER = 60;
	/**
	 * Elevation in degrees that maps to the top of the available height. For the sun it is the
	 * day's noon elevation but at least 10; for the moon it is a fixed 20.
	 */
	private float mySunVerticalAngleRange;
	private float myMoonVerticalAngleRange;
	public static float DEFAULT_WIDTH = 1024;
	private SkyMistCover myMistCover;
	private ArrayList<GradientPoint> myGradient;
	private SunLevelToSkyGradientInterpolator mySunLevelToSkyGradientInterpolator;

	/**
	 * Built lazily and shared, so callers get the same list each time.
	 */
	public static ArrayList<GradientPoint> getOvercastGradient() {
		return initStatic();
	}
	
	private static ArrayList<GradientPoint> OVERCAST_GRADIENT;
	
	/**
	 * Raw astronomical elevation. Unlike the moon's, the sun's compression is applied later, in
	 * sunElevationToY.
	 */
	public float getSunScreenElevation() {
		return (float)momentModel.astro.sunMoonState.sunPosition.elevation;
	}

	public float getMoonScreenElevation() {
		return (float)adaptPlanetElevationForScreen(momentModel.astro.sunMoonState.moonPosition.elevation, myMoonVerticalAngleRange);
	}
	
	/**
	 * Elevations up to 75% of maxAngle pass unchanged, and the rest of the way to 90 is compressed
	 * into the last 25%. With maxAngle 40 the threshold is 30, so 60 becomes 30 + 10*30/60 = 35
	 * and 90 becomes 40. Negative elevations pass through.
	 */
	private double adaptPlanetElevationForScreen(double elevation, float maxAngle) {
		if(elevation > 90) {
			Log2.error("elevation > 90, value=" + elevation);
			elevation = 90;
		}
		float percentBreak = 0.75f;
		float percentSlow = 1 - percentBreak;
		float elevationThreshold = percentBreak * maxAngle;
		float slowAngle = percentSlow * maxAngle;
		double result;
		if(elevation > elevationThreshold) {
			// the range above the threshold is squeezed into the remaining quarter of the angle
			result = elevationThreshold + slowAngle * (elevation - elevationThreshold) / (90.0f - elevationThreshold);
		}
		else {
			result = elevation;
		}
		
		return result;
	}

	public YoStageModel stageModel;
	
	public String name;

	public boolean useHackScreenGap = true;
	private AlphaColor myTempAlphaColor = new AlphaColor();


	public MomentModel momentModel;
	
	public EventDispatcher onChange;

	
	private float myX = 0;

	private float myY = 0;

	private float myWidth = 400;

	private float myHeight = 400;

	/**
	 * Runs validate later; requestDelta invalidates it and apply() triggers it.
	 */
	private rs.lib.action.DeferredAction myValidateAction;
	
	/**
	 * NaN means the sun's azimuth spans the full width; any other value is a band of this width
	 * centered on the sky.
	 */
	private float mySunAzimuthWidth = Float.NaN;

	private float myDistance = Float.NaN;

	private float myScale = 1.0f;
	
	public SkyModel(YoStageModel stageModel) {
		this.stageModel = stageModel;
		
		mySunLevelToSkyGradientInterpolator = new SunLevelToSkyGradientInterpolator();

		momentModel = stageModel.momentModel;
		onChange = new EventDispatcher();
		
		myValidateAction = new rs.lib.action.DeferredAction(validate, "SkyModel.validate()");
		
		mySunVerticalAngleRange = DEFAULT_VERTICAL_ANGLE;
		myMoonVerticalAngleRange = 20;

		myMistCover = new SkyMistCover(this);
		
		// Needs momentModel, set above, to pick the day.
		updateMaxSunElevation();
		stageModel.onChange.add(onStageModelChange);
	}
	
	public void dispose() {
		stageModel.onChange.remove(onStageModelChange);
		myMistCover.dispose();
	}
	
	/**
	 * Computes the sun's position at 12:00 local time on the moment's day. If the location has no
	 * info yet, the previous range is kept. A noon elevation of 5 gives a range of 10, and 62
	 * gives 62.
	 */
	private void updateMaxSunElevation() {
		Location location = this.stageModel.getLocation();
		SunMoonStateComputer m = location.requestSunMoonStateComputer();
		
		Moment moment = this.momentModel.moment;
		Date date = moment.getLocalCopy();
		date.setHours(12);
		m.setDate(DateUtils.removeHourOffset(date, moment.getTimeZone()));
		
		LocationInfo info = location.getInfo();
		if (info == null) return;
		myMaxSunElevation = m.getSunPosition(info.getEarthPosition()).elevation;
		setSunVerticalAngleRange((float)((myMaxSunElevation < 10) ? 10 : myMaxSunElevation));
		
	}
	
	public Point2 getSunPoint(Point2 outPoint) {
		if (Float.isNaN(myWidth)) {
			Log2.error("getSunLocation(), this.width instanceof NaN");
			return null;
		}
		AstroPosition sunp = momentModel.astro.sunMoonState.sunPosition;
		// Both failures return null, so callers must check the result before using the point.
		if (sunp == null) {
			Log2.error("SkyModel.get-sunPoint(), sunp missing");
		    return null;
		}
		double a = sunp.azimuth;
		double e = getSunScreenElevation();
		
		float x = getSunXForAsimuth((float)a);
		float y = sunElevationToY(e);
		
		outPoint.x = x;
		outPoint.y = y;
		
		return outPoint;
	}

	/**
	 * Returns true if the sun is shaded by clouds
	 */
	public boolean isCoveredWithClouds() {
		// Only a transition phase of exactly 1 counts as covered; partial overcast leaves the sun
		// visible.
		return this.momentModel.weather.sky.getOvercastTransitionPhase() == 1;
	}
	
	public boolean isSunVisible() {
		boolean isCoveredWithClouds = isCoveredWithClouds();
		if (isCoveredWithClouds) return false;
		
		float e = getSunScreenElevation();

		// The sun stays visible slightly below the horizon, down to -2 degrees.
		return e >= SUN_INVISIBLE_ELEVATION;
	}

	public int getSunColor() {
		float ae = getSunScreenElevation();
		// The interpolators are keyed by raw elevation and return boxed values.
		return (Integer)SunColorInterpolator.instance.get(ae);
	}

	public float getSunDiameter() {

		float ae = getSunScreenElevation();
		return (Float)SunDiameterInterpolator.instance.get(ae);
	}
	
	/**
	 * When set, getMoonPoint returns it instead of the computed position.
	 */
	public Point2 screenshotMoonPoint;
	
	public Point2 getMoonPoint(Point2 outPoint) {
		if (screenshotMoonPoint != null) {
			outPoint.x = screenshotMoonPoint.x;
			outPoint.y = screenshotMoonPoint.y;
			return outPoint;
		}
		AstroPosition moonp = momentModel.astro.sunMoonState.moonPosition;
		if (moonp == null) return null;
		
		double a = moonp.azimuth;
		float e = getMoonScreenElevation();

		float x = getMoonXForAsimuth(a);
		float y = moonElevationToY(e);
		
		outPoint.x = x;
		outPoint.y = y;
		
		return outPoint;
	}
	
	private float getSunXForAsimuth(float asimuth) {
		float x;
		if (Float.isNaN(myWidth)) {
			Log2.error("getSunXForAsimuth(), getWidth() is undefined");
			return Float.NaN;
		}
		else if (momentModel.location.getInfo() == null) {
			Log2.error("getSunXForAsimuth(), Location.info missing");
			return Float.NaN;
		}
		else if (momentModel.location.getInfo().getEarthPosition().getLatitude() > 0) {
			x = asimuth / 360;
		}
		else {
			x = (asimuth + 180) % 360 / 360;
		}
		
		float w = myWidth;
		if (!Float.isNaN(mySunAzimuthWidth)) w = mySunAzimuthWidth;
		
		// Centers a wider or narrower azimuth band. Width 1000 and azimuth width 2000 give dx
		// -500, so azimuth 90 in the north lands at -500 + 500 = 0.
		float dx = (myWidth - w)/2;
		
		return dx + w * x;
	}
	
	/**
	 * Same hemisphere rule as the sun, but always over the full width, ignoring mySunAzimuthWidth.
	 */
	private float getMoonXForAsimuth(double asimuth) {
		if (momentModel.location.getInfo() == null) {
			Log2.error("getMoonXForAsimuth(), Location.info missing");
			return Float.NaN;
		}
		if (momentModel.location.getInfo().getEarthPosition().getLatitude() > 0) {
			return (float)(myWidth * asimuth / 360);
		}
		else {
			return (float)(myWidth * ((asimuth + 180) % 360) / 360);
		}
	}
	
	public ArrayList<GradientPoint> getGradient() {
		
		// Cached until onStageModelChange clears it.
		if (myGradient != null) return myGradient;

		ArrayList<GradientPoint> array;
		
		double e = momentModel.astro.sunMoonState.sunPosition.elevation;

		// The overlay below changes the colors of the returned points in place.
		myGradient = mySunLevelToSkyGradientInterpolator.getCopy((float)e);
		array = myGradient;

        ArrayList<GradientPoint> alphaGradient = myMistCover.getAlphaGradient();
        if (alphaGradient != null) {
            // Apply the alpha gradient
            for(GradientPoint point : array) {
            	// Each sky point is blended with the mist color and alpha found at the same ratio.
            	GradientUtil.getAlphaColor(alphaGradient, point.ratio, myTempAlphaColor);
            	point.color = rs.lib.color.ColorUtils.overlay(point.color, myTempAlphaColor.alpha, myTempAlphaColor.color);
            }
        }
		
		return myGradient;
	}

	/**
	 * Finds the first point whose ratio is not below the target and blends it with the point
	 * before it. With points at 0 and 255, ratio 51 gives factor 0.2. A ratio at or below the
	 * first point returns that point's color, and a ratio above the last point returns -1.
	 */
	public int findGradientColorForRatio(int ratio) {
		if(ratio < 0 || ratio > 255) {
			throw new RuntimeException("ratio is out of range, ratio=" + ratio);
		}
		
		ArrayList<GradientPoint> gradient = getGradient();
		
		GradientPoint first = gradient.get(0);
		GradientPoint last = null;
		GradientPoint point;
		for(int i = 0, n = gradient.size(); i < n; i++) {
			point = gradient.get(i);
			if (ratio > point.ratio) {
				last = point;
				continue;
			}
			
			if (last == null) {
				return point.color;
			}

			float r1 = ratio - last.ratio;
			float r2 = point.ratio - last.ratio;
			float factor = r1 / r2;
			int color = rs.lib.color.ColorUtils.interpolate(last.color, point.color, factor);
			return color;
		}
		
		return -1;
	}

	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			EventMessage e = (EventMessage)event;
			YoStageModelDelta stageDelta = (YoStageModelDelta)e.data;
			
			// Every stage change opens a pending delta, so onChange fires afterwards even when
			// none of the checks below apply.
			SkyModelDelta delta = requestDelta();
			delta.stageDelta = stageDelta;
			
			if(stageDelta.all || (stageDelta.momentModelDelta != null && stageDelta.momentModelDelta.astro)) {
				myGradient = null;
			}

			if (stageDelta.weather || stageDelta.air) {
				delta.mist = true;
				myGradient = null;
			}
			
			// The noon elevation depends only on the day and location, so it is recomputed just
			// for these changes.
			if(stageDelta.all || (stageDelta.momentModelDelta != null && stageDelta.momentModelDelta.all) || stageDelta.day || (stageDelta.momentModelDelta != null && stageDelta.momentModelDelta.location != null && (stageDelta.momentModelDelta.location.all || stageDelta.momentModelDelta.location.switched))) {
				updateMaxSunElevation();
			}

			
		}
	};

	public void setLocation(float x, float y) {
		if(myX == x && myY == y) return;

		myX = x; myY = y;
		// Unchanged coordinates request no delta.
		requestDelta().location = true;
	}
	

	public void setSize(float width, float height) {
		// Invalid sizes are only logged and are still stored.
		if (Float.isNaN(width) || width <= 0) {
			Log2.error("SkyModel.setSize(), unexpected width=" + width);
		}
		if ((Float.isNaN(height) || height <= 0) && Log2.debug) {
			Log2.log("SkyModel.setSize(), unexpected height=" + height);
		}
		if(myWidth == width && myHeight == height) return;
		myWidth = width;
		myHeight = height;
		requestDelta().size = true;
		// Mist invalidation also marks mist in the pending delta.
		myMistCover.invalidate();
	}
	
	private Runnable validate = new Runnable() {
		@Override
		public void run() {
			if(myDelta == null) return;
			EventMessage e = new EventMessage("change", myDelta);
			// The delta is cleared before dispatch, so changes that listeners request start a new
			// delta instead of being dropped with this one.
			myDelta = null;
			onChange.dispatch(e);
		}
	};


	private float sunElevationToY(double elevation) {
		// Height for the sun's travel: height 600, screenTopY 100 and scale 1 leave 600 - 130 =
		// 470, and never less than 120. Elevation 20 with range 40 then gives h = 235 and y = 365.
		float availableHeight = myHeight - (myScreenTopY / getScale() + DEFAULT_SUN_DIAMETER/2);
		availableHeight = Math.max(2 * DEFAULT_SUN_DIAMETER, availableHeight);
		double h = adaptPlanetElevationForScreen(elevation, mySunVerticalAngleRange) / mySunVerticalAngleRange * (availableHeight);
		float y = myHeight - (float)h;
		return y;
	}
	
	public float moonElevationToY(double elevation) {
		float availableHeight = myHeight - (myScreenTopY / getScale() + DEFAULT_SUN_DIAMETER/2);
		availableHeight = Math.max(2 * DEFAULT_SUN_DIAMETER, availableHeight);
		// Linear here because callers pass the already compressed value from
		// getMoonScreenElevation. The top of the available height is reached at
		// myMoonVerticalAngleRange.
		double h = elevation / myMoonVerticalAngleRange * (availableHeight);
		float y = myHeight - (float)h;
		return y;
	}

	public float getMoonDiameter() {

		double e = getMoonScreenElevation();
		return (Float)MoonDiameterInterpolator.instance.get((float)e);
	}

	public int createMoonDarkColor() {
		
		float y = moonElevationToY(getMoonScreenElevation());
		// The sky color at the moon's own Y.
		int color = getSkyColorForY(y);
		return color;
	}
	
	public int getSkyColorForY(float y) {
		// A zero height would leave the ratio undefined, so white is returned.
		if (myHeight == 0) return 0xffffff;
		
		float p = y / myHeight;
		// Y is clamped to the sky and mapped to 0..255: y 150 of height 600 gives 63.75.
		if (p < 0) p = 0; else if (p > 1) p = 1;
		float ratio = p * 255;

		AlphaColor alphaColor = GradientUtil.getAlphaColor(getGradient(), ratio, myTempAlphaColor);
		if (alphaColor == null) {
			Log2.error("alphaColor is null");
			return 0xffffff;
			
		}
		return alphaColor.color;
	}
	
	public void setSunVerticalAngleRange(float value) {
		// Out-of-range values are logged and ignored, keeping the previous range.
		if (value < 1 || value > 90) {
			Log2.error("SkyPart, setSunVerticalAngleRange(), the angle is invalid, angle=" + value);
			return;
		}
		mySunVerticalAngleRange = value;
	}

	public static float getSunCoverAlpha(float cloudCover) {
		// Exponential in cloud cover and clamped to 0..1: cover 0 gives about 0.037 and cover 1
		// gives about 1.0.
		float alpha = 0.0455290000000000f * (float) Math.exp(3.28940000000000 * cloudCover + -0.200000000000000);
		alpha = Math.min(1, Math.max(alpha, 0));
		return alpha;
	}
	
	public void setScale(float value) {
		if (myScale == value) return;
		myScale = value;
		// Scale changes the sun and moon Y through myScreenTopY / scale, hence the size flag.
		requestDelta().size = true;
	}
	
	public float getScale() {
		return myScale;
	}

	private static ArrayList<GradientPoint> initStatic() {
		if (OVERCAST_GRADIENT == null) {
			ArrayList<GradientPoint> gradient = new ArrayList<GradientPoint> ();
			// Top color at ratio 0, bottom color at ratio 255.
			gradient.add(new GradientPoint(TOP_OVERCAST_COLOR, 0.0f));
			gradient.add(new GradientPoint(BOTTOM_OVERCAST_COLOR, 255.0f));
			OVERCAST_GRADIENT = gradient;
		}
		return OVERCAST_GRADIENT;
	}

	public float getX() {
		return myX;
	}
	
	public float getY() {
		return myY;
	}

	public float getWidth() {
		return myWidth;
	}
	
	public float getHeight() {
		return myHeight;
	}

	public SkyMistCover getMistCover() {
		return myMistCover;
	}

	/**
	 * Called by SkyMistCover.invalidate.
	 */
	void invalidateMist() {
		requestDelta().mist = true;
	}
	
	public void apply() {
		// validate does nothing if no delta is pending.
		myValidateAction.apply();
	}
	
	public SkyModelDelta requestDelta() {
		// Every call invalidates the deferred action, and all changes made before validate runs
		// merge into this one delta.
		if(myDelta == null) myDelta = new SkyModelDelta();
		myValidateAction.invalidate();
		return myDelta;
	}

	public void setScreenTopY(float value) {
		if(myScreenTopY == value) return;
		myScreenTopY = value;
		
		requestDelta().size = true;
	}

	public void setSunAzimuthWidth(float value) {
		// Requests no delta, so listeners get no change event from this setter alone.
		if (mySunAzimuthWidth == value) return;
		mySunAzimuthWidth = value;
	}
}
