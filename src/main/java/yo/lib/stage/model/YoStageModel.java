package yo.lib.stage.model;

import rs.lib.action.DeferredAction;
import rs.lib.color.ColorTransformUtil;
import rs.lib.color.ColorUtils;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.time.Moment;
import rs.lib.time.TimeTicker;

import yo.lib.effects.eggHunt.EggHuntModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentAstro;
import yo.lib.model.location.moment.MomentDay;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.Wind;
import yo.lib.stage.sky.model.SkyModel;

/**
 * What the scene shows: the moment of a location (time, sun and moon, weather), the scene's clock,
 * its light, air and thunder, and the sky model. Changes are gathered in a delta and sent out as
 * one "change" event (EventMessage of a YoStageModelDelta).
 */
public class YoStageModel {
	public final MomentModel momentModel;
	/**
	 * The moment model's time.
	 */
	public final Moment moment;
	/**
	 * The scene's clock; it ticks while the stage plays.
	 */
	public final TimeTicker ticker = new TimeTicker();
	public final EventDispatcher onChange = new EventDispatcher();
	public final LightModel light;
	public final AirModel air;
	public final ThunderModel thunder;
	public final NewYearMonitor newYearMonitor;
	/**
	 * The eggs hidden in the landscapes for the Easter egg hunt.
	 */
	public final EggHuntModel eggHuntModel = new EggHuntModel();
	/**
	 * Root folder of the scene's pictures in the assets.
	 */
	public String clipDir = "clip";
	/**
	 * What shows the scene: 4 for the live wallpaper, 0 for the app.
	 */
	public int appRole = 0;
	/**
	 * The name of the scene, for the log.
	 */
	public String name;
	/**
	 * Tells of the stage starting or stopping play.
	 */
	public final EventDispatcher onPlayChange = new EventDispatcher();

	private final SkyModel mySkyModel;
	private ILandscapeModel myLandscapeModel;
	private boolean myAnimatePhotoLandscapes = false;
	private boolean myHaveFun = true;
	private boolean myIsPlay = false;
	private YoStageModelDelta myDelta;
	/**
	 * However many changes come in before it runs, they go out as one delta in one event.
	 */
	private final DeferredAction myValidateAction;

	private final Runnable validate = new Runnable() {
		@Override
		public void run() {
			if (myDelta == null) return;
			YoStageModelDelta delta = myDelta;
			// Cleared before dispatch, so listeners that change the model start a fresh delta.
			myDelta = null;
			// Thunder follows the weather before listeners hear of the change, so they see the
			// matching storm state.
			if (delta.all || delta.weather) thunder.update();
			onChange.dispatch(new EventMessage("change", delta));
		}
	};

	private final EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			MomentModelDelta md = (MomentModelDelta) ((EventMessage) event).data;
			YoStageModelDelta delta = requestDelta();
			// Holds only the latest moment delta; the flags below accumulate across changes.
			delta.momentModelDelta = md;
			if (md.all) delta.all = true;
			// The sun's height and the clouds both set the light, and the light colours the mist.
			if (md.all || md.astro || md.weather) {
				delta.light = true;
				delta.air = true;
			}
			// The weather flag also makes validate update the thunder.
			if (md.all || md.weather) delta.weather = true;
			if (md.all || md.day) delta.day = true;
		}
	};

	public YoStageModel(MomentModel momentModel) {
		this.momentModel = momentModel;
		moment = momentModel.moment;
		// Light, air and thunder are made before the moment model is listened to, so the first
		// change finds them.
		light = new LightModel(this);
		air = new AirModel(this);
		thunder = new ThunderModel(this);
		// Listens to the day itself, apart from this model's delta.
		newYearMonitor = new NewYearMonitor(momentModel);
		myValidateAction = new DeferredAction(validate, "YoStageModel.validate()");
		momentModel.onChange.add(onMomentModelChange);
		// The sky model is made last, once every other part of this model exists.
		mySkyModel = new SkyModel(this);
	}

	/**
	 * Before its moment model is disposed: a change still to be told would read the disposed
	 * weather, so none is told after.
	 */
	public void dispose() {
		momentModel.onChange.remove(onMomentModelChange);
		myValidateAction.dispose();
	}

	/**
	 * Every change goes through here: it makes the pending delta if there is none and schedules
	 * validate.
	 */
	private YoStageModelDelta requestDelta() {
		if (myDelta == null) myDelta = new YoStageModelDelta();
		myValidateAction.invalidate();
		return myDelta;
	}

	public SkyModel getSkyModel() {
		return mySkyModel;
	}

	/**
	 * The landscape on stage, null when there is none.
	 */
	public ILandscapeModel getLandscapeModel() {
		return myLandscapeModel;
	}

	public void setLandscapeModel(ILandscapeModel value) {
		if (myLandscapeModel == value) return;
		myLandscapeModel = value;
		// The air is marked changed, so its listeners recompute with the new landscape.
		requestDelta().air = true;
	}

	public Location getLocation() {
		return momentModel.location;
	}

	/**
	 * The local day of the moment: its date, season and notable dates.
	 */
	public MomentDay getDay() {
		return momentModel.day;
	}

	public MomentAstro getAstro() {
		return momentModel.astro;
	}

	public Weather getWeather() {
		return momentModel.weather;
	}

	/**
	 * The scene shows its surprises: clouds of odd shapes, holiday decorations.
	 */
	public boolean haveFun() {
		return myHaveFun;
	}

	public void setFun(boolean value) {
		if (myHaveFun == value) return;
		myHaveFun = value;
		requestDelta().fun = true;
	}

	/**
	 * Photo landscapes move by themselves, as if seen from a turning head.
	 */
	public boolean toAnimatePhotoLanscapes() {
		return myAnimatePhotoLandscapes;
	}

	public void setAnimatePhotoLanscapes(boolean value) {
		if (myAnimatePhotoLandscapes == value) return;
		myAnimatePhotoLandscapes = value;
		requestDelta().animatePhotoLandscapes = true;
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	/**
	 * The scene plays: its clock ticks.
	 */
	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		ticker.setPlay(value);
		// Play changes go out at once, not through the delta.
		onPlayChange.dispatch(new Event("change"));
	}

	public void findColorTransform(float[] ct, float distance) {
		// A white thing under the ambient light takes the light's own colour.
		findColorTransform(ct, distance, null, 0xffffff);
	}

	public void findColorTransform(float[] ct, float distance, String layer) {
		findColorTransform(ct, distance, layer, 0xffffff);
	}

	/**
	 * Fills ct with the colour transform of a thing of the color distance meters away, lit by the
	 * ambient light and veiled by the mist of the air. Things of the "light" layer, lamps and lit
	 * windows, shine by themselves and are not darkened.
	 */
	public void findColorTransform(float[] ct, float distance, String layer, int color) {
		// The light layer keeps its colour at any time of day; other layers are multiplied by the
		// ambient light.
		int light = "light".equals(layer) ? 0xffffff : this.light.getAmbientLightColor();
		ColorTransformUtil.setTint(ct, ColorUtils.multiply(color, light), air.distanceMistCover(distance));
	}

	/**
	 * The wind across the view in m/s, positive when it blows to the right (from the west, the
	 * view taken to face north); 0 when calm or the direction varies, NaN when not known.
	 */
	public float getWindSpeed2d() {
		Wind wind = getWeather().wind;
		// Calm is checked first, so it gives 0 even when the speed is not known.
		if (wind.speed.calm) return 0;
		float speed = wind.speed.getValue();
		float direction = wind.direction.getValue();
		// An unknown speed gives NaN even when the direction varies.
		if (Float.isNaN(speed)) return Float.NaN;
		if (wind.direction.variable || Float.isNaN(direction)) return 0;
		// Direction is where the wind comes from: from 270 (west) at 5 m/s, sin is -1, giving +5;
		// from 90 (east), -5; from 0 (north), 0.
		return (float) (-speed * Math.sin(Math.toRadians(direction)));
	}
}
