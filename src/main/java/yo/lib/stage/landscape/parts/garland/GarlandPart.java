/*
 * Lets a landscape part own a Garland effect whose settings can be given before the effect exists.
 * While no Garland is attached, the setters store values in the init fields; afterwards they write
 * straight to the Garland. doAttach builds the Garland and copies those values in, and doDetach
 * disposes it. Light changes in the stage model and distance changes recolour the lamps through
 * updateLight.
 */
package yo.lib.stage.landscape.parts.garland;

import rs.lib.color.ColorTransformUtil;

import yo.lib.effects.garland.Garland;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class GarlandPart extends LandscapePart {
	private Garland myGarland;
	float[] lampCtv;
	public int period;
	public float offPhase;
	public float frameFraction;
	private float myInitLampScale;
	private float myInitGlowAlpha;
	private int myInitStyle;

	public GarlandPart(String name) {
		super(name);
		lampCtv = ColorTransformUtil.create();
		// The -1 and NaN values mark unset settings; doAttach copies a setting to the Garland only
		// when it differs from its marker.
		period = -1;
		offPhase = Float.NaN;
		frameFraction = Float.NaN;
		myInitLampScale = 1;
		myInitGlowAlpha = 1;
		myInitStyle = 1;
		myDistance = 1000f;
	}

	protected void doAttach() {
		// Without a display object no Garland is built, so later setters keep falling back to the
		// init fields and updateLight does nothing.
		if (myDob == null) return;
		myGarland = new Garland(getContentContainer(), getLandscape().getStageModel().ticker);
		myGarland.setNewYearMonitor(stageModel.newYearMonitor);
		myGarland.setPlay(isPlay());
		
		myGarland.lampScale = myInitLampScale;
		myGarland.glowAlpha = myInitGlowAlpha;
		myGarland.setStyle(myInitStyle);
		
		if (period != -1) myGarland.period = period;
		if (!Float.isNaN(offPhase)) myGarland.offPhase = offPhase;
		if (!Float.isNaN(frameFraction)) myGarland.frameFraction = frameFraction;
		
		updateLight();
	}
	
	protected void doDetach() {
		if (myGarland == null) return;
		myGarland.dispose();
		myGarland = null;	
	}
	
	protected void doPlay(boolean play) {
		if (myGarland == null) return;
		myGarland.setPlay(play);
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) {
			updateLight();	
		}
	}
	
	private void updateLight() {
		if (myGarland == null) return;
		// Fills lampCtv in place for this part's distance. The Garland receives that same array,
		// together with whether the light is dark for a human.
		stageModel.findColorTransform(lampCtv, myDistance, "light");
		boolean offMode = stageModel.light.isDarkForHuman();
		myGarland.updateLight(lampCtv, offMode);
	}
	
	public void setLampScale(float value) {
		if (myGarland != null) myGarland.lampScale = value; else myInitLampScale = value;
	}
	
	public void setGlowAlpha(float value) {
		if (myGarland != null) myGarland.glowAlpha = value; else myInitGlowAlpha = value;
	}

	@Override
	public void setDistance(float value) {
		super.setDistance(value);
		// Distance feeds the colour transform, so the lamps are recoloured at once; before attach
		// this call does nothing.
		updateLight();
	}
	
	public void setStyle(int value) {
		if (myGarland != null) myGarland.setStyle(value); else myInitStyle = value;
	}
	
	public Garland getGarland() {
		return myGarland;
	}

}
