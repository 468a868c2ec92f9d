/*
 * Positions, scales, rotates and tints the moon from the sky model and the stage's astronomy
 * state, fading it against bright sky. Sky change events only invalidate the box, and the work
 * runs in update from doValidate. setAtlas must come before init, because init builds the moon's
 * images from that atlas.
 */
package yo.lib.stage.sky.space;

import rs.lib.color.AlphaColor;
import rs.lib.color.ColorTransformUtil;
import rs.lib.color.ColorUtils;
import rs.lib.event.EventMessage;
import rs.lib.graphics.Point2;
import rs.lib.graphics.RootDisplayObject;
import rs.lib.texture.TextureAtlas;

import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;
import yo.lib.stage.sky.model.SkyModel;
import yo.lib.stage.sky.model.SkyModelDelta;

public class MoonBox extends SkyPartBox {
	private Moon myMoon;
	private AlphaColor myTempAlphaColor = new AlphaColor();
	private Point2 myTempPoint = new Point2();
	private float myAlpha;
	private static float FULL_VISIBLE_SKY_LUMINANCE = 0.05f;
	private static float INVISIBLE_SKY_LUMINANCE = 0.6f;

	public MoonBox(Sky sky) {
		super(sky);
		this.name = "moonBox";
		this.myMoon = new Moon();
		this.addChild(this.myMoon);
	}

	public void init() {
		this.myMoon.init();
	}

	@Override
	protected void doSkyChange(EventMessage e) {
		SkyModelDelta delta = (SkyModelDelta)e.data;
		// Only full changes or ones carrying a stage delta affect the moon.
		if(!delta.all && delta.stageDelta == null) return;
		this.invalidate();
	}

	@Override
	protected void doValidate() {
		this.update();
	}

	private void update() {
		// Cloud cover hides the moon before any alpha is computed.
		boolean visible = !this.getSkyModel().isCoveredWithClouds();
		if(!visible) {
			this.myMoon.setVisible(visible);
			return;
		}

		this.myAlpha = this.computeMoonAlpha();
		visible = this.myAlpha > 0;
		this.myMoon.setVisible(visible);
		if(!visible) return;

		this.getSkyModel().getMoonPoint(this.myTempPoint);
		this.myMoon.setX(this.myTempPoint.x);
		this.myMoon.setY(this.myTempPoint.y);

		float scale = this.getSkyModel().getMoonDiameter() / SkyModel.DEFAULT_MOON_DIAMETER;
		// Scale is reapplied only when it drifts more than 0.005 from the current value.
		if(Math.abs(this.myMoon.getScaleX() - scale) > 0.005) {
			this.myMoon.setScaleX(scale);
			this.myMoon.setScaleY(scale);
		}

		this.myMoon.setDarkSideColor(this.getSkyModel().createMoonDarkColor());

		float phase = (float)this.getStageModel().getAstro().sunMoonState.moonPhase;
		this.myMoon.setPhase(phase);

		// Turns the angle in degrees into a rotation in radians: a moon angle of 0 gives -270
		// degrees, about -4.71 radians.
		float angle = (float)(-this.getStageModel().getAstro().sunMoonState.moonAngle - 270);
		this.myMoon.setRotation((float)(angle * Math.PI / 180));

		AlphaColor alphaColor = this.getSkyModel().getMistCover().getAlphaColorForY(this.myMoon.getY(), this.myTempAlphaColor);
		// Mist at the moon's height is packed with its alpha, and no mist or zero alpha yields 0.
		int mistColor = alphaColor != null && alphaColor.alpha > 0 ? ColorUtils.withAlpha(alphaColor.color, alphaColor.alpha) : 0;

		float[] t = RootDisplayObject.getInstance().tempColorTransform;
		// Tints the phase clip with white (0xFFFFFF), the mist colour and the fade alpha.
		ColorTransformUtil.setTintAlpha(t, 16777215, mistColor, this.myAlpha);
		this.myMoon.getBody().setColorTransform(t);
	}

	private float computeMoonAlpha() {
		float angle = this.getSkyModel().getMoonScreenElevation();
		// The screen elevation is turned into a Y coordinate, where the sky colour behind the moon
		// is sampled.
		float elevation = this.getSkyModel().moonElevationToY(angle);
		int skyColor = this.getSkyModel().getSkyColorForY(elevation);
		float lum = ColorUtils.getLuminance(skyColor);
		float alpha;
		// Luminance below 0.05 gives full opacity and 0.6 or more hides the moon. Between them
		// alpha falls linearly: 0.325 gives 1 - 0.275 / 0.55 = 0.5.
		if(lum < FULL_VISIBLE_SKY_LUMINANCE) alpha = 1;
		else if(lum >= INVISIBLE_SKY_LUMINANCE) alpha = 0;
		else alpha = 1 - (lum - FULL_VISIBLE_SKY_LUMINANCE) / (INVISIBLE_SKY_LUMINANCE - FULL_VISIBLE_SKY_LUMINANCE);

		return alpha;
	}

	public Moon getMoon() {
		return this.myMoon;
	}

	public void setAtlas(TextureAtlas atlas) {
		this.myMoon.atlas = atlas;
	}
}
