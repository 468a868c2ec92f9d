/*
 * Places, scales and tints the sun from the sky model after a relevant sky change invalidates the
 * box. update hides the sun when the model says it is not visible. Otherwise it positions and
 * scales the sun, sizes the crown from the sun's elevation, and tints body and crown with the sun
 * colour and the mist at the sun's height.
 */
package yo.lib.stage.sky.space;

import rs.lib.Log2;
import rs.lib.color.AlphaColor;
import rs.lib.color.ColorTransformUtil;
import rs.lib.color.ColorUtils;
import rs.lib.event.EventMessage;
import rs.lib.graphics.Image;
import rs.lib.graphics.Point2;
import rs.lib.graphics.RootDisplayObject;
import rs.lib.texture.TextureAtlas;

import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;
import yo.lib.stage.sky.model.SkyModel;
import yo.lib.stage.sky.model.SkyModelDelta;
import yo.lib.stage.sky.model.SunCrownAlphaInterpolator;

public class SunBox extends SkyPartBox {
	private Sun mySun;
	private AlphaColor myTempAlphaColor = new AlphaColor();
	private Point2 myTempPoint = new Point2();

	public SunBox(Sky sky) {
		super(sky);
		this.name = "SunBox";
		this.mySun = new Sun();
		this.addChild(this.mySun);
	}

	public void init() {
		this.mySun.init();
		this.invalidate();
	}

	@Override
	protected void doSkyChange(EventMessage e) {
		SkyModelDelta delta = (SkyModelDelta)e.data;
		// Unlike the moon, a size change also invalidates the box.
		if(!delta.all && delta.stageDelta == null && !delta.size) return;
		this.invalidate();
	}

	@Override
	protected void doValidate() {
		this.update();
	}

	private void update() {
		boolean visible = this.getSkyModel().isSunVisible();
		this.mySun.setVisible(visible);
		if(!visible) return;

		Point2 sunPoint = this.getSkyModel().getSunPoint(this.myTempPoint);
		// A missing sun point is logged and replaced by (100, 10), so positioning can go on.
		if(sunPoint == null) {
			Log2.log("SunBox, skyModel.sunPoint missing, set to 100, 10");
			this.myTempPoint.x = 100f;
			this.myTempPoint.y = 10f;
			sunPoint = this.myTempPoint;
		}

		this.mySun.setX(sunPoint.x);
		this.mySun.setY(sunPoint.y);

		float scale = this.getSkyModel().getSunDiameter() / SkyModel.DEFAULT_SUN_DIAMETER;
		// Scale is reapplied only when it differs from the current one by more than 0.01.
		if(Math.abs(this.mySun.getScaleX() - scale) > 0.01) {
			this.mySun.setScaleX(scale);
			this.mySun.setScaleY(scale);
		}

		this.updateCrownScale();
		this.updateLight();
	}

	private void updateCrownScale() {
		double elevation = this.getStageModel().momentModel.astro.sunMoonState.sunPosition.elevation;
		Image crown = this.mySun.getCrown();
		// The interpolator's value at the sun's elevation, times 1.2, gives the crown scale,
		// applied inside the container's scale; a value of 1 gives 1.2.
		float crownScale = (Float)SunCrownAlphaInterpolator.instance.get((float)elevation) * 1.2f;
		crown.setScaleX(crownScale);
		crown.setScaleY(crownScale);
	}

	private void updateLight() {
		int lightColor = this.getSkyModel().getSunColor();
		// Writes into the same scratch point update used, reading the sun position again.
		Point2 sunPoint = this.getSkyModel().getSunPoint(this.myTempPoint);
		if(sunPoint == null) {
			Log2.log("getModel().getSunPoint() is null");
			return;
		}
		if(this.getSkyModel() == null) {
			Log2.log("SunBox, getModel() is null");
			return;
		}
		if(this.getSkyModel().getMistCover() == null) {
			Log2.log("SunBox, getModel().getMistCover() is null");
			return;
		}
		AlphaColor alphaColor = this.getSkyModel().getMistCover().getAlphaColorForY(sunPoint.y, this.myTempAlphaColor);
		// Mist alpha goes through SkyModel.getSunCoverAlpha before being packed with the mist
		// colour.
		int mistColor = alphaColor == null || alphaColor.alpha == 0f ? 0 :
				ColorUtils.withAlpha(alphaColor.color, SkyModel.getSunCoverAlpha(alphaColor.alpha));

		float[] t = RootDisplayObject.getInstance().tempColorTransform;
		// One transform tints both the body and the crown.
		ColorTransformUtil.setTint(t, lightColor, mistColor);
		this.mySun.getBody().setColorTransform(t);
		this.mySun.getCrown().setColorTransform(t);
	}

	public void setAtlas(TextureAtlas atlas) {
		this.mySun.atlas = atlas;
	}

	public Sun getSun() {
		return this.mySun;
	}
}
