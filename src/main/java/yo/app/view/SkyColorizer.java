/*
 * Derives the UI color scheme (text color and alpha, translucent background colors and alphas)
 * from the current sky and pushes it to a renderer as a style map. While listening, each stage
 * model change recomputes the scheme from the sun elevation and cloud type. Overcast skies take
 * the overcast sheet light, other skies the sky gradient, and low sun takes the night path. During
 * a cloud transition two schemes are built and blended by the transition phase. All three preset
 * maps and the HSL buffer are shared, and each update overwrites them.
 */
package yo.app.view;

import java.util.HashMap;

import rs.lib.AppUtils;
import rs.lib.Log2;
import rs.lib.color.ColorConverter;
import rs.lib.color.ColorUtils;
import rs.lib.color.HslColor;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gui.Renderer;
import rs.lib.util.MathUtil;
import rs.lib.util.ObjectUtils;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherSky;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.sky.model.SkyModel;

public class SkyColorizer {
	/**
	 * Origin of the twilight ratio on the night path.
	 */
	private static float daylightBase = 0;
	/**
	 * Sun elevation below which a sky without overcast uses the night scheme.
	 */
	private static float twilightLimit = -7f;
	private YoStageModel stageModel;
	/**
	 * Map handed to the renderer; rewritten in place on every update, so the renderer sees one
	 * stable instance.
	 */
	private HashMap<String, Object> currentScheme;
	/**
	 * Scratch maps for the two cloud states of a transition, reused across updates.
	 */
	private HashMap<String, Object> fromScheme;
	private HashMap<String, Object> toScheme;
	private Renderer target;
	private HashMap<String, Object> brightScheme;
	private HashMap<String, Object> daylightScheme;
	private HashMap<String, Object> nightScheme;
	private EventListener skyChangeListener = new EventListener() {
		public void onEvent(Event event) {
			updateSkyColors();
		}
	};
	/**
	 * Keys that copyScheme transfers from a preset; any other key in a target map, such as
	 * focusColor, is left as it was.
	 */
	private String[] interpolatedKeys = {
			"alpha",
			"color",
			"backgroundAlpha",
			"backgroundColor",
			"denseBackgroundAlpha",
			"minorColor",
			"darkBackgroundColor",
			"highlightColor"};
	/**
	 * Scratch HSL color shared by every branch of fillSchemeForSky, so each branch must load it
	 * with rgbToHsl before reading it.
	 */
	HslColor colorBuffer = new HslColor();
	
	public SkyColorizer(Renderer target, YoStageModel stageModel) {
		this.target = target;
		this.stageModel = stageModel;
		currentScheme = new HashMap<String, Object>();
		fromScheme = new HashMap<String, Object>();
		toScheme = new HashMap<String, Object>();
		
		HashMap<String, Object> b = new HashMap<String, Object>();
		brightScheme = b;
		b.put("color", 0xffffff);
		b.put("alpha", 1f);
		b.put("minorColor", 0xffffff);
		b.put("backgroundAlpha", AppUtils.opaqueUi && !Log2.translucentUi ? 0.8f : 0.6f);
		b.put("backgroundColor", 0xacb0b5);
		b.put("darkBackgroundColor", 0x8C9096);
		b.put("denseBackgroundAlpha", 0.9f);
		b.put("highlightColor", 0x67A130);

		HashMap<String, Object> b2 = new HashMap<String, Object>();
		daylightScheme = b2;
		b2.put("color", 0xffffff);
		b2.put("alpha", 1f);
		b2.put("minorColor", 0xffffff);
		b2.put("backgroundAlpha", AppUtils.opaqueUi && !Log2.translucentUi ? 0.9f : 0.65f);
		b2.put("backgroundColor", 0x5E97C2);
		b2.put("darkBackgroundColor", 0x6186A3);
		b2.put("denseBackgroundAlpha", 0.9f);
		b2.put("highlightColor", 0x67A130);
		
		HashMap<String, Object> c = new HashMap<String, Object>();
		nightScheme = c;
		c.put("color", 0xeeeeee);
		c.put("alpha", 0.6f);
		c.put("minorColor", 0xeeeeee);
		c.put("backgroundAlpha", 0.55f);
		c.put("backgroundColor", 0x202020);
		c.put("darkBackgroundColor", 0x000000);
		c.put("denseBackgroundAlpha", 0.9f);
		c.put("highlightColor", 0x67A130);
	}

	public void stopListening() {
		stageModel.onChange.remove(skyChangeListener);
	}
	
	/**
	 * Registers for stage changes and applies the scheme at once, so the renderer is styled before
	 * the first change arrives.
	 */
	public void startListening() {
		stageModel.onChange.add(skyChangeListener);
		updateSkyColors();
	}

	private void updateSkyColors() {
		WeatherSky sky = stageModel.momentModel.weather.sky;
		String clouds = sky.clouds.getValue();
		String cloudsNext = sky.cloudsNext.getValue();
		float phase = sky.getCloudsTransitionPhase();
		
		// Phase 0 means no cloud transition is running, so one scheme for the current clouds is
		// enough.
		if (phase == 0) {
			fillSchemeForSky(currentScheme, clouds);
		} else {
			fillSchemeForSky(fromScheme, clouds);
			fillSchemeForSky(toScheme, cloudsNext);
			// The non-blended keys (alpha, denseBackgroundAlpha, highlightColor) come from the
			// outgoing scheme; blendSchemes then overwrites the rest.
			copyScheme(fromScheme, currentScheme);
			blendSchemes(fromScheme, toScheme, currentScheme, phase);
		}
		
		this.target.setStyle(currentScheme);
		this.target.invalidate();
	}

	private void fillSchemeForSky(HashMap<String, Object> colorScheme, String cloudType) {
		MomentModel momentModel = stageModel.momentModel;
		Weather weather = stageModel.getWeather();
		double sunAltitude = momentModel.astro.sunMoonState.sunPosition.elevation;
		// Focus color switches to the darker value once the sun is more than 1 below the horizon.
		colorScheme.put("focusColor", sunAltitude < -1 ? 0x1b3853 : 0x2b6794);

		if (ObjectUtils.equals(cloudType, "overcast")) {
			int skyLightColor = stageModel.light.getOvercastSheetLightColor();
			ColorConverter.rgbToHsl(skyLightColor, colorBuffer);
			float light = colorBuffer.getLightness();
			// A bright overcast sheet keeps the light scheme with desaturated gray backgrounds.
			// For example, a lightness of 0.8 after the multiply becomes 0.75, is capped at 0.65,
			// and the dark variant gets 0.55.
			if (light > 0.75f) {
				ColorConverter.rgbToHsl(ColorUtils.multiply(SkyModel.TOP_OVERCAST_COLOR, skyLightColor), colorBuffer);
				colorBuffer.setSaturation(0.1f);
				light = colorBuffer.getLightness() - 0.05f;
				if (light > 0.65f)
					light = 0.65f;
				colorBuffer.setLightness(light);
				int backgroundColor = ColorConverter.hslToRgb(colorBuffer);
				light -= 0.1f;
				if (light < 0)
					light = 0f;
				colorBuffer.setLightness(light);
				int darkBackgroundColor = ColorConverter.hslToRgb(colorBuffer);
				copyScheme(brightScheme, colorScheme);
				colorScheme.put("backgroundColor", backgroundColor);
				colorScheme.put("darkBackgroundColor", darkBackgroundColor);
			} else {
				// Dim overcast uses the bottom overcast tint 0.05 lighter (capped at 1). The dark
				// variant is 0.15 below that, but never under 0.1.
				ColorConverter.rgbToHsl(ColorUtils.multiply(SkyModel.BOTTOM_OVERCAST_COLOR, skyLightColor), colorBuffer);
				float bottomLight = colorBuffer.getLightness() + 0.05f;
				colorBuffer.setLightness(Math.min(bottomLight, 1f));
				int backgroundColor = ColorConverter.hslToRgb(colorBuffer);
				colorBuffer.setLightness(Math.max(bottomLight - 0.15f, 0.1f));
				int darkBackgroundColor = ColorConverter.hslToRgb(colorBuffer);
				
				copyScheme(nightScheme, colorScheme);
				
				colorScheme.put("backgroundColor", backgroundColor);
				colorScheme.put("darkBackgroundColor", darkBackgroundColor);
				// By its arguments, sheet lightness 0.75 maps to full alpha and 0.3 to the night
				// alpha, so text fades toward night opacity as the overcast darkens.
				float alpha = MathUtil.map(light, 0.75f, 0.3f, 1, (Float)nightScheme.get("alpha"));
				colorScheme.put("alpha", alpha);
			}
		}
		else if (sunAltitude >= twilightLimit) {
			copyScheme(daylightScheme, colorScheme);
			
			// Samples the sky gradient at ratio 127; its HSL values seed both background colors
			// below.
			int skyColor = stageModel.getSkyModel().findGradientColorForRatio(127);
			ColorConverter.rgbToHsl(skyColor, colorBuffer);
			float bgAlpha = (Float)daylightScheme.get("backgroundAlpha");
			// Clear skies get a more transparent background than the daylight default, and partly
			// cloudy ones a more opaque one.
			if (ObjectUtils.equals(cloudType, "clear")) {
				bgAlpha = 0.45f;
			} else if (ObjectUtils.equals(cloudType, "partlyCloudy")) {
				bgAlpha = 0.8f;
			}
			float dayAlphaAltitude = 7;
			if (sunAltitude < dayAlphaAltitude) {
				// Between elevations 7 and -7, k rises from 0 to 1. At elevation 0, k =
				// (0-7)/(-7-7) = 0.5, so alpha = 1-(1-0.6)*0.5 = 0.8, and a clear-sky bgAlpha of
				// 0.45 becomes 0.45*(1-0.4) = 0.27.
				float k = (float)((sunAltitude - dayAlphaAltitude) / (twilightLimit - dayAlphaAltitude));
				float computedAlpha = 1 - (1 - (Float)nightScheme.get("alpha")) * k;
				colorScheme.put("alpha", computedAlpha);
				bgAlpha *= 1 - k * 0.8f;
			}
			colorScheme.put("backgroundAlpha", bgAlpha);
			// Caps background lightness so white text stays readable; a reported visibility below
			// 600 lowers the cap to 0.55.
			float floorClarity = AppUtils.opaqueUi && !Log2.translucentUi ? 0.7f : 0.8f;
			if (weather.visibility.resolveDistance() < 600) {
				floorClarity = 0.55f;
			}
			if (ObjectUtils.equals(cloudType, "mostlyCloudy")) {
				// Mostly cloudy skies are desaturated to 0.25. The dark color is 0.1 below the
				// base, still capped and floored at 0.
				colorBuffer.setSaturation(0.25f);
				float light = colorBuffer.getLightness() - 0.05f;
				if(light > floorClarity) light = floorClarity;
				colorBuffer.setLightness(light);
				int baseColor = ColorConverter.hslToRgb(colorBuffer);
				light -= 0.1f;
				if(light > floorClarity) light = floorClarity;
				if(light < 0) light = 0;
				colorBuffer.setLightness(light);
				int darkColor = ColorConverter.hslToRgb(colorBuffer);
				colorScheme.put("backgroundColor", baseColor);
				colorScheme.put("darkBackgroundColor", darkColor);
			}
			else {
				// all other cloud types get the partly cloudy colors
				ObjectUtils.equals(cloudType, "partlyCloudy");
				// Saturation is capped at 0.4 and lightness at floorClarity; the dark color is 0.1
				// darker than the base.
				float base = colorBuffer.getSaturation();
				if (base > 0.4f)
					colorBuffer.setSaturation(0.4f);
				float light = colorBuffer.getLightness() + 0;
				if(light > floorClarity) light = floorClarity;
				
				colorBuffer.setLightness(light);
				int baseColor = ColorConverter.hslToRgb(colorBuffer);
				colorBuffer.setLightness(light - 0.1f);
				int darkColor = ColorConverter.hslToRgb(colorBuffer);
				
				colorScheme.put("backgroundColor", baseColor);
				colorScheme.put("darkBackgroundColor", darkColor);
			}
		}
		else {
			float twilight = 0;
			if (sunAltitude > twilightLimit) {
				twilight = (float)((sunAltitude - daylightBase) / (twilightLimit - daylightBase));
			}
			
			copyScheme(nightScheme, colorScheme);
			
			int skyColor = stageModel.getSkyModel().findGradientColorForRatio(0);
			ColorConverter.rgbToHsl(skyColor, colorBuffer);
			// Night background is the gradient color at ratio 0, lifted by 0.15 in lightness; the
			// dark color returns to the sample's own lightness.
			float light = colorBuffer.getLightness() + 0.15f;
			colorBuffer.setLightness(light);
			int baseColor = ColorConverter.hslToRgb(colorBuffer);
			colorBuffer.setLightness((float)(light - 0.15));
			int darkColor = ColorConverter.hslToRgb(colorBuffer);
			
			if (sunAltitude > twilightLimit) {
				baseColor = ColorUtils.mix(0x4c525a, baseColor, twilight);
				darkColor = ColorUtils.mix(0x3d4044, darkColor, twilight);
			}
			colorScheme.put("backgroundColor", baseColor);
			colorScheme.put("darkBackgroundColor", darkColor);
		}
	}

	private void blendSchemes(HashMap<String, Object> f, HashMap<String, Object> t,
			HashMap<String, Object> r, float k) {
		// Colors mix by k and background alpha moves linearly from the from value at k=0 to the to
		// value at k=1.
		r.put("backgroundColor", ColorUtils.mix((Integer)f.get("backgroundColor"), (Integer)t.get("backgroundColor"), k));
		r.put("darkBackgroundColor", ColorUtils.mix((Integer)f.get("darkBackgroundColor"), (Integer)t.get("darkBackgroundColor"), k));
		r.put("backgroundAlpha", MathUtil.map(k, 0, 1, (Float)f.get("backgroundAlpha"), (Float)t.get("backgroundAlpha")));
		// Text colors are not mixed but switch from the outgoing to the incoming value at the
		// halfway point of the transition.
		r.put("color", k < 0.5 ? f.get("color") : t.get("color"));
		r.put("minorColor", k < 0.5 ? f.get("minorColor") : t.get("minorColor"));
	}

	private void copyScheme(HashMap<String, Object> from, HashMap<String, Object> to) {
		int ngkeys = interpolatedKeys.length;
		for(int i = 0; i < ngkeys; i++) {
			String key = interpolatedKeys[i];
			to.put(key, from.get(key));
		}
	}
}
