/*
 * Shows one Pumpkin only when the day is the Halloween notable date, the stage model's haveFun is
 * true and the season is not winter. Attaching and day changes both re-evaluate this. The pumpkin
 * is added or removed only when the result flips, and detaching removes it. The pumpkin is placed
 * at x,y times the landscape vector scale, with a random size spread and tilt.
 */
package yo.lib.effects.halloween;

import rs.lib.util.ObjectUtils;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentDay;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

public class HalloweenPumpkinPart extends LandscapePart {
	public float identityScale;
	public float x = 100, y = 100;
	/**
	 * Random size spread as a fraction; 0.1 gives a factor between 0.9 and 1.1.
	 */
	public float scaleRadiusPercent = 0;
	/**
	 * NaN means a random tilt between -10 and 10 degrees.
	 */
	public float rotation = Float.NaN;
	private Pumpkin myPumpkin;
	private float myDistance = Float.NaN;
	/**
	 * Whether the pumpkin exists, so add and remove calls stay paired.
	 */
	private boolean myHaveContent = false;

	public HalloweenPumpkinPart (float distance) {
		this(distance, "pumpkin", null);
	}
		
	public HalloweenPumpkinPart (float distance, String name, String id) {
		super(name, id);
		setParallaxDistance(distance);
		myDistance = distance;
	}
	
	@Override
	protected void doAttach () {
		updateContent();
	}
	
	@Override
	protected void doDetach () {
		if(myHaveContent) {
			myHaveContent = false;
			removeContent();
		}
	}
	
	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		// Only whole-model or day changes can alter the date or season conditions.
		if(!delta.all && !delta.day) return;
		updateContent();
	}

	private void updateContent () {
		YoStageModel stageModel = getLandscape().getStageModel();
		String season = stageModel.getDay().getSeasonId();
		boolean have = stageModel.getDay().isNotableDate(MomentDay.HALLOWEEN) && getLandscape().getStageModel().haveFun() && !ObjectUtils.equals(season, SeasonMap.SEASON_WINTER);
		if(myHaveContent==have) return;
		myHaveContent = have;
		if(myHaveContent) {
			addContent();
		}
		else {
			removeContent();
		}
	}
	
	private void addContent() {
		myPumpkin = new Pumpkin(getLandscape());
		myPumpkin.distance = myDistance;
		myPumpkin.setX(x * getLandscape().getVectorScale());
		myPumpkin.setY(y * getLandscape().getVectorScale());
		// Example: scaleRadiusPercent 0.2 and random 0.75 give 1 + 0.2 * 0.25 * 2 = 1.1, times the
		// part's vector scale and identityScale.
		float v = (float)((1.0 + scaleRadiusPercent * (Math.random() - 0.5) * 2) * getVectorScale() * identityScale);
		myPumpkin.setScale(v);
		float r = rotation;
		if(Float.isNaN(r)) {
			// (random - 0.5) * 20 degrees, converted to radians.
			r = (float)((Math.random() - 0.5) * 10 * 2 * Math.PI / 180);
		}
		myPumpkin.setRotation(r);
		getContentContainer().addChild(myPumpkin);
	}
	
	/**
	 * Reached only while myHaveContent was true, so myPumpkin is set.
	 */
	private void removeContent() {
		getContentContainer().removeChild(myPumpkin);
		myPumpkin.dispose();
	}
}
