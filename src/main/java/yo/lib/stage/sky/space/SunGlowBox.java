/*
 * Draws a glow image at the sun's position on the stage. The box listens to sky model changes only
 * while its content is visible, and each change just invalidates it. doValidate then decides
 * visibility from the sky model, the landscape and the overcast phase, and sets the glow's
 * position, scale and tint. init must run first, since doValidate uses the glow it creates.
 */
package yo.lib.stage.sky.space;

import rs.lib.color.ColorTransformUtil;
import rs.lib.color.HslColor;
import rs.lib.color.ColorConverter;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.Image;
import rs.lib.graphics.Point2;
import rs.lib.graphics.RootDisplayObject;
import rs.lib.ui2.DisplayUtil;
import rs.lib.util.MathUtil;

import yo.lib.stage.StagePartBox;
import yo.lib.stage.YoStage;
import yo.lib.stage.model.ILandscapeModel;
import yo.lib.stage.sky.model.SkyModel;
import yo.lib.stage.sky.model.SunGlowAlphaInterpolator;
import yo.lib.stage.sky.model.SunGlowScaleInterpolator;

public class SunGlowBox extends StagePartBox {
	private Image myGlow;
	private HslColor myTempHsl = new HslColor();
	private Point2 myTempPoint = new Point2();

	public SunGlowBox(YoStage stage) {
		super(stage);
	}

	@Override
	protected void doDispose() {

	}

	public void init() {
		this.myGlow = new Image(this.myYoStage.getTextures().skyAtlasTask.getAtlas().getTexture("glow"));
		this.myGlow.setPivotX(this.myGlow.getWidth() / 2f);
		this.myGlow.setPivotY(this.myGlow.getHeight() / 2f);
		if(this.myGlow == null) return;
		this.myGlow.setVisible(false);
		this.addChild(this.myGlow);
	}

	private EventListener onSkyChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			SunGlowBox.this.invalidate();
		}
	};

	@Override
	protected void doContentVisible(boolean visible) {
		SkyModel skyModel = this.getModel().getSkyModel();
		// Removing first keeps the listener from being added twice, and hidden content gets no sky
		// updates.
		skyModel.onChange.remove(this.onSkyChange);
		if(visible)
			skyModel.onChange.add(this.onSkyChange);
	}

	@Override
	protected void doValidate() {
		SkyModel skyModel = this.getModel().getSkyModel();
		ILandscapeModel landscapeModel = this.getModel().getLandscapeModel();
		boolean visible = skyModel.isSunVisible();
		// With no landscape model, only the sky model and the overcast phase decide visibility.
		if(visible && landscapeModel != null) visible = landscapeModel.wantSky();
		if(!visible) {
			this.myGlow.setVisible(false);
			return;
		}

		skyModel.getSunPoint(this.myTempPoint);
		// The sun point moves from classic-sky space to global coordinates for the landscape's
		// shine-through test, then into the stage's local space for placement.
		DisplayUtil.localToGlobal(this.myYoStage.getClassicSky(), this.myTempPoint, this.myTempPoint);
		float lightPermeability = 1;
		if(landscapeModel != null) {
			float sunRadius = DisplayUtil.convertLength(this, skyModel.getSunDiameter() * skyModel.getScale() / 2);
			lightPermeability = landscapeModel.getSunShineThroughLevel(this.myTempPoint.x, this.myTempPoint.y, sunRadius);
			visible = lightPermeability > 0;
		}
		DisplayUtil.globalToLocal(this.myYoStage, this.myTempPoint, this.myTempPoint);
		float sunScreenX = this.myTempPoint.x;
		float sunScreenY = this.myTempPoint.y;

		float cloudPhase = this.getModel().getWeather().sky.getOvercastTransitionPhase();
		// A fully overcast sky hides the glow outright.
		if(cloudPhase == 1) visible = false;
		this.myGlow.setVisible(visible);
		if(!visible) return;
		float angle = skyModel.getSunScreenElevation();

		float shineLevel = this.seenLevelToShineLevel(lightPermeability);
		int extent = this.getModel().air.distanceMistCover(4500);
		// The top byte of the mist colour is read as its alpha: 180 keeps the full glow and 255
		// removes it.
		float mistAlpha = extent >> 24 & 255;
		float mistFactor = mistAlpha > 0 ? MathUtil.map(mistAlpha, 180, 255, 1, 0) : 1;
		float alpha = 0.8f * (Float)SunGlowAlphaInterpolator.instance.get(angle) * shineLevel * mistFactor;
		// Clouds fade the glow at twice the overcast phase: at phase 0.25 alpha is halved, and
		// from 0.5 it is zero.
		alpha *= 1 - Math.min(1, cloudPhase * 2);

		float scale = (Float)SunGlowScaleInterpolator.instance.get(angle);
		this.myGlow.setScaleX(skyModel.getScale() * scale * 15);
		this.myGlow.setScaleY(scale * skyModel.getScale() * 15);
		this.myGlow.setX(sunScreenX);
		this.myGlow.setY(sunScreenY);
		ColorConverter.rgbToHsl(skyModel.getSunColor(), this.myTempHsl);
		// Saturation of the sun colour drops with the overcast phase and is halved at phase 0.25.
		this.myTempHsl.setSaturation(this.myTempHsl.getSaturation() * (1 - cloudPhase * 2));
		int sunColor = ColorConverter.hslToRgb(this.myTempHsl);

		float[] t = RootDisplayObject.getInstance().tempColorTransform;
		ColorTransformUtil.setTintAlpha(t, sunColor, extent, alpha);
		this.myGlow.setColorTransform(t);
	}

	private float seenLevelToShineLevel(float seenLevel) {
		// Visibility above 0.7 shines fully, and lower values are divided by 0.7. Any nonzero
		// result under 0.4 is raised to 0.4: 0.35 gives 0.5, 0.14 gives 0.4, and 0 stays 0.
		float shineLevel = seenLevel > 0.7 ? 1f : seenLevel / 0.7f;
		return shineLevel != 0f && shineLevel < 0.4 ? 0.4f : shineLevel;
	}

	@Override
	protected void doLayout() {}
}
