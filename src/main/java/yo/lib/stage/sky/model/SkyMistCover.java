/*
 * Supplies a two-point alpha gradient for distance mist over the sky. It runs from the mist color
 * at the top distance (ratio 0) to the mist color at the horizon distance (ratio 255), both read
 * from the stage's air model. The gradient is rebuilt lazily after invalidate(). A stage change
 * that touches air or everything calls invalidate(), which also flags mist in the owning
 * SkyModel's pending delta. Callers look up colors by ratio or by sky Y, and every lookup returns
 * null when the landscape says no sky mist should be shown.
 */
package yo.lib.stage.sky.model;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.color.AlphaColor;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.gradient.GradientPoint;
import rs.lib.gradient.GradientUtil;

import yo.lib.stage.model.AirModel;
import yo.lib.stage.model.ILandscapeModel;
import yo.lib.stage.model.YoStageModelDelta;

public final class SkyMistCover {
	private SkyModel mySkyModel;
	private boolean myGradientValid = false;
	/**
	 * Holds the two point objects created in the constructor. Recomputing overwrites them in
	 * place, so callers holding the list see the updated values.
	 */
	private ArrayList<GradientPoint> myGradient;

	private EventListener onStageChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			EventMessage e = (EventMessage)event;
			YoStageModelDelta delta = (YoStageModelDelta)e.data;
			if (delta.all || delta.air) {
				invalidate();
			}
		}
	};
	
	/**
	 * Scratch color that the air model fills during recomputation.
	 */
	private AlphaColor myTempAlphaColor = new AlphaColor();

	
	public SkyMistCover(SkyModel skyModel) {
		mySkyModel = skyModel;
		mySkyModel.stageModel.onChange.add(onStageChange);
		
		ArrayList<GradientPoint> gradient = new ArrayList<GradientPoint>();
		GradientPoint point = new GradientPoint(0xffffff, 0.0f, 0);
		gradient.add(point);
		point = new GradientPoint(0xffffff, 255.0f, 0);
		gradient.add(point);
		myGradient = gradient;
	}
	
	public void dispose() {
		mySkyModel.stageModel.onChange.remove(onStageChange);
	}
	
	/**
	 * @return alpha-gradient array
	 */
	public ArrayList<GradientPoint> getAlphaGradient() {
		// Null here means no mist, and SkyModel.getGradient then skips its overlay.
		if (!toShowMist()) {
			return null;
		}
		
		// Ratios are rewritten too, pinning the top point to 0 and the horizon point to 255.
		if (!myGradientValid) {
			myGradientValid = true;
			
			ArrayList<GradientPoint> gradient = myGradient;
			AirModel airModel = mySkyModel.stageModel.air;
			AlphaColor alphaColor = myTempAlphaColor;
			airModel.distanceMistAlphaColor(SkyModel.TOP_DISTANCE, alphaColor);
			GradientPoint point = gradient.get(0);
			point.color = alphaColor.color;
			point.ratio = 0;
			point.alpha = alphaColor.alpha;
			airModel.distanceMistAlphaColor(SkyModel.HORIZON_DISTANCE, alphaColor);
			point = gradient.get(1);
			point.color = alphaColor.color;
			point.ratio = 255;
			point.alpha = alphaColor.alpha;
			
		}	
		return myGradient;
	}
	
	private AlphaColor getAlphaColorForRatio(float ratio, AlphaColor out) {

		ArrayList<GradientPoint> gradient = getAlphaGradient();
		if (gradient == null) return null;
		AlphaColor color = GradientUtil.getAlphaColor(gradient, ratio, out);
		// If no gradient point is found, the result falls back to fully transparent white after
		// logging.
		if (color == null) {
			Log2.error("SkyMistCover.getAlphaColorForRatio(), alpha-gradient point not found, ratio=" + ratio + ", gradient array...\n" + gradient);
			color = new AlphaColor(0xffffff, 0);
		}
		return color;
	}
	
	
	public AlphaColor getAlphaColorForY(float y) {
		return getAlphaColorForY(y, null);
	}
	
	public AlphaColor getAlphaColorForY(float y, AlphaColor out) {
		float height = mySkyModel.getHeight();
		// Y outside the sky is clamped and then scaled to the 0..255 ratio range: height 400 and y
		// 100 give 63.75, and y -20 gives 0.
		if (y < 0) {
			y = 0;
		}
		else if (y > height) {
			y = height;
		}
		float ratio = y / height * 255;
		AlphaColor alphaColor = getAlphaColorForRatio(ratio, out);
		
		return alphaColor;
	}

	
	/**
	 * With no landscape model, mist is shown. With one, mist is shown only when the landscape
	 * wants sky mist and does not want its own mist.
	 */
	private boolean toShowMist() {
		ILandscapeModel lc = mySkyModel.stageModel.getLandscapeModel();
		if (lc == null) return true;
		boolean wantMist = lc.wantMist();
		return lc.wantSkyMist() && !wantMist;		
	}


	/**
	 * Can be called at any time; the gradient is rebuilt on the next getAlphaGradient call.
	 */
	public void invalidate() {
		myGradientValid = false;
		mySkyModel.invalidateMist();
	}
}
