/*
 * Shows a wait page with a location title, temperature and weather icon from a MomentModel bound
 * to its own Location, a logo, a task label and a progress bar. doAttach enables the moment model
 * and subscribes to model, location and task signals, and doDetach undoes that. doTaskChange moves
 * the task listeners when the screen's task is replaced. setLocationId picks the location shown;
 * until it gets a non-null id, the title shows defaultMessage and the weather is blank. Changes
 * call invalidate, and doLayout stacks title and weather from the top, then bar, label and
 * optional provider logo from the bottom, and centers the logo in the gap between them.
 */
package yo.lib.ui.screen.wait;

import rs.lib.Log2;
import rs.lib.AppUtils;
import rs.lib.gui.ProgressIndicator;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.text.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.graphics.Container;
import rs.lib.graphics.Sprite;
import rs.lib.graphics.Texture;
import rs.lib.task.Task;
import rs.lib.util.ObjectUtils;
import rs.lib.resource.Resources;

import yo.lib.YoStageContext;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.ui.weather.WeatherIcon;

public class ProgressWaitPage extends WaitScreenPage {
	private Location myLocation;
	/**
	 * Id last passed to setLocationId; null blanks the weather and makes the title fall back to
	 * defaultMessage.
	 */
	private String myLocationId;
	private MomentModel myMomentModel;
	private TextField myTitleTxt;
	private Container myWeatherContainer;
	private TextField myTemperatureTxt;
	private WeatherIcon myWeatherIcon;
	private Sprite myLogoSprite;
	private TextField myTaskLabelTxt;
	private ProgressIndicator myProgressIndicator;
	private Sprite myProviderLogoSprite;


	private EventListener onMomentModelChange = new EventListener() {
		@Override public void onEvent(Event event) {
			reflectWeather();
		}
	};

	private EventListener onLocationChange = new EventListener() {
		@Override public void onEvent(Event event) {
			updateTitle();
		}
	};

	private EventListener onTaskProgress = new EventListener() {
		@Override public void onEvent(Event event) {
			reflectTaskProgress();
		}
	};

	/**
	 * A label change moves only the label, because its new width changes the centering; the rest
	 * of the layout is left as it is.
	 */
	private EventListener onTaskLabelChange = new EventListener() {
		@Override public void onEvent(Event event) {
			reflectTaskLabel();
			layoutTaskLabel();
		}
	};

	/**
	 * Translated through RsLocale each time it is shown, so a change takes effect on the next
	 * updateTitle.
	 */
	public String defaultMessage = "Enjoy the weather";

	public ProgressWaitPage(WaitScreen screen, LocationManager lm) {
		super(screen);
		// The page owns this Location and its MomentModel; doDispose disposes both.
		myLocation = new Location(lm, "progressWaitPage");
		myMomentModel = new MomentModel(myLocation, "WaitScreen");
		TextField t = new TextField(screen.mediumFontStyle);
		t.setText(RsLocale.translate(defaultMessage));
		// The title wraps at 200 UI-scaled units.
		t.setMaxWidth(AppUtils.uiScale * 200);
		myTitleTxt = t;
		addChild(myTitleTxt);

		myWeatherContainer = new Container();
		addChild(myWeatherContainer);
		t = new TextField(screen.temperatureFontStyle);
		// Placeholder until reflectWeather sets the reading, or an empty string when there is no
		// location.
		t.setText("?");
		myTemperatureTxt = t;
		myWeatherContainer.addChild(myTemperatureTxt);

		Resources r = YoStageContext.getInstance().resources;
		Texture texture = r.getTexture("wait_logo");
		myLogoSprite = new Sprite(texture);
		addChild(myLogoSprite);
		// Starts hidden; doLayout positions the logo but never changes its visibility.
		myLogoSprite.setVisible(false);

		myTaskLabelTxt = new TextField(screen.mediumFontStyle);
		addChild(myTaskLabelTxt);

		ProgressIndicator pi = new ProgressIndicator();
		pi.setColor(0x498cc9);
		pi.setBackgroundColor(0x1f5d94);
		// Starts at zero; reflectTaskProgress hides the bar while there is no task or no total.
		pi.setValue(0);

		myProgressIndicator = pi;
		addChild(myProgressIndicator);

		setInteractive(true);


	}

	@Override
	protected void doDispose() {
		// The model is disposed before the Location it was built from.
		myMomentModel.dispose();
		myMomentModel = null;
		myLocation.dispose();
		myLocation = null;
	}

	@Override
	protected void doAttach() {
		invalidate();
		myMomentModel.setEnabled(true);
		myMomentModel.onChange.add(onMomentModelChange);
		myLocation.onChange.add(onLocationChange);
		// The task may still be null here; doTaskChange subscribes to tasks set later.
		if (myScreen.getTask() != null) {
			myScreen.getTask().onProgressSignal.add(onTaskProgress);
			myScreen.getTask().onLabelChangeSignal.add(onTaskLabelChange);
		}

		// Listeners only report later changes, so the current progress, title and weather are
		// pulled in once now.
		reflectTaskProgress();

		updateTitle();
		reflectWeather();
	}

	@Override
	protected void doDetach() {
		myMomentModel.onChange.remove(onMomentModelChange);
		myLocation.onChange.remove(onLocationChange);
		// Disabled only after the listener is removed.
		myMomentModel.setEnabled(false);

		// Both signals are removed here; doTaskChange moves both listeners when the task is
		// replaced, so they are on the current task.
		if (myScreen.getTask() != null) {
			myScreen.getTask().onProgressSignal.remove(onTaskProgress);
			myScreen.getTask().onLabelChangeSignal.remove(onTaskLabelChange);
		}

	}

	@Override
	protected void doTaskChange(Task newTask, Task oldTask) {
		// The listeners always follow the screen's current task: they are removed from the old
		// task and added to the new one.
		if (oldTask != null) {
			oldTask.onProgressSignal.remove(onTaskProgress);
			oldTask.onLabelChangeSignal.remove(onTaskLabelChange);
		}

		if (newTask != null) {
			newTask.onProgressSignal.add(onTaskProgress);
			newTask.onLabelChangeSignal.add(onTaskLabelChange);
		}

		reflectTaskProgress();

		invalidate();
	}

	/**
	 * Shows task progress as a percent of total units, clamped to 100. Example: 3 of 4 units gives
	 * fraction 0.75 and setPercent(75).
	 */
	private void reflectTaskProgress () {
		Task task = myScreen.getTask();
		// A total of zero hides the bar, which also keeps the division below from dividing by
		// zero.
		boolean isVisible = task != null && task.getTotalUnits() != 0;
		myProgressIndicator.setVisible(isVisible);
		if (!isVisible) return;

		float units = task.getUnits();
		// Overshoot is logged and clamped, e.g. 5 of 4 units gives 4/4, so 100 percent.
		if (units > task.getTotalUnits()) {
			Log2.error("units > totalUnits, units=" + units + ", task=" + task);
			units = task.getTotalUnits();
		}

		float fraction = (float) (units / task.getTotalUnits());

		myProgressIndicator.setPercent(fraction*100);
	}

	@Override
	protected void doLayout() {
		// All pixel offsets below are multiplied by the dpi scale.
		float density = stage.getUiManager().dpiScale;
		TextField t = myTitleTxt;
		float x = myWidth/2 - t.getTextWidth()/2;
		t.setX((float)Math.floor(x));
		float y = 15 * density;
		t.setY((float)Math.floor(y));
		// y is a cursor moving down through the top stack: title, then temperature, then icon.
		y += t.getTextHeight();

		// In compact mode the weather block shows only on the default stage.
		boolean isWeatherVisible = !AppUtils.compactMode || stage.isDefault();
		myWeatherContainer.setVisible(isWeatherVisible);
		if (myWeatherContainer.isVisible()) {
			t = myTemperatureTxt;
			// An empty temperature text takes no vertical space.
			if (t.getText() != null && !t.getText().equals("")) {
				x = myWidth/2 - t.getTextWidth()/2;
				t.setX((float)Math.floor(x));
				y += 5 * density;
				t.setY((float)Math.floor(y));
				y += t.getTextHeight();
			}

			if (myWeatherIcon != null) {
				// The icon needs the block visible, a location id and weather that is not expired.
				myWeatherIcon.setVisible(isWeatherVisible && myLocationId != null && !myMomentModel.weather.isExpired());
			}

			if (myWeatherIcon != null && myWeatherIcon.isVisible()) {
				y += 5 * density;
				x = myWidth / 2 - myWeatherIcon.getWidth() / 2;
				myWeatherIcon.setX((float)Math.floor(x));
				myWeatherIcon.setY((float)Math.floor(y));
				y += myWeatherIcon.getHeight();
			}
		}
		// Bottom of the top stack, used below to center the logo.
		float weatherBottom = y;

		ProgressIndicator t2 = myProgressIndicator;
		// The bar covers the middle half of the width: x at width/4, width/2 wide, 8 units tall
		// and 15 units above the bottom edge.
		x = getWidth() / 4;
		y = myHeight - 15 * density;
		t2.setX(x);
		t2.setY(y);
		t2.setSize(getWidth() / 2, 8 * density);

		TextField labelTxt = myTaskLabelTxt;
		// Label sits 8 units above the bar; layoutTaskLabel uses the same rule.
		y = y - labelTxt.getTextHeight() - 8 * density;
		x = myWidth/2 - labelTxt.getTextWidth()/2;
		labelTxt.setX((float)Math.floor(x));
		labelTxt.setY((float)Math.floor(y));

		// The provider is resolved only when the location has an id; otherwise no provider logo is
		// shown.
		String providerId = myLocation.getId() == null ? null : myLocation.weather.current.resolveProviderId();
		boolean isWunderground = "wunderground".equals(providerId);
		// The provider logo sprite is created once on first need, then only toggled.
		if (isWunderground && myProviderLogoSprite == null) {
			Resources r = YoStageContext.getInstance().resources;
			Texture texture = r.getTexture("wunderground_logo_wait_screen");
			myProviderLogoSprite = new Sprite(texture);
			addChild(myProviderLogoSprite);
		}

		if (myProviderLogoSprite != null) myProviderLogoSprite.setVisible(isWunderground);

		if (isWunderground) {
			Sprite logoSprite = myProviderLogoSprite;
			x = myWidth/2 - logoSprite.getWidth()/2;
			logoSprite.setX((float)Math.floor(x));
			// Placed 20 units above the label, so y becomes the top of the provider logo, or stays
			// at the label's top when there is none.
			y = (float)Math.floor(y - logoSprite.getHeight() - 20 * density);
			logoSprite.setY(y);
		}

		Sprite s = myLogoSprite;
		s.isVisible();
		x = myWidth/2 - s.getWidth()/2;
		s.setX((float)Math.floor(x));
		// Center the logo between the weather block and the lowest top element below it
		y = (weatherBottom + y) / 2 - s.getHeight() / 2;
		// Example: weatherBottom 100, y 300 and a logo 40 high give (100+300)/2 - 20 = 180.
		s.setY((float)Math.floor(y));
	}

	/**
	 * Re-centers the label above the bar's current y, so it depends on doLayout having placed the
	 * bar.
	 */
	private void layoutTaskLabel() {
		float density = stage.getUiManager().dpiScale;
		TextField t = myTaskLabelTxt;
		float x = (float) Math.floor(getWidth() / 2 - t.getTextWidth()/2);
		float y = (float) Math.floor(myProgressIndicator.getY() - 8*density - t.getTextHeight());
		t.setX(x);
		t.setY(y);
	}

	private void reflectTaskLabel () {
		TextField labelTxt = myTaskLabelTxt;
		// Shown when the task has no label of its own.
		String defaultLabel = RsLocale.translate("Loading") + "...";
		Task task = myScreen.getTask();
		String label = task.getLabel() != null ? task.getLabel() : defaultLabel;
		labelTxt.setText(label);
	}

	private void updateTitle () {
		LocationInfoCollection c = LocationInfoCollection.geti();
		// Looked up by the Location's resolved id, not by myLocationId.
		LocationInfo info = c.get(myLocation.getResolvedId());
		if (myLocationId == null || info == null) {
			myTitleTxt.setText(RsLocale.translate(defaultMessage));
			return;
		}

		String name = info.getName();
		// With no home id in the manager, the title is empty even though a name was found.
		String title = myLocation.getManager().getHomeId() == null ? "" : name;
		myTitleTxt.setText(title);
	}

	private void reflectWeather () {
		if (myLocationId == null) {
			myTemperatureTxt.setText("");
			if (myWeatherIcon != null) myWeatherIcon.setVisible(false);
			invalidate();
			return;
		}

		String temperatureString = "";
		// A reading counts only when the temperature is not NaN and the weather is not expired;
		// the formatted value gets a leading space.
		boolean havePrReading = !(Float.isNaN(myMomentModel.weather.temperature.getValue()) || myMomentModel.weather.isExpired());
		if (havePrReading) {
			temperatureString = " " + WeatherUtil.formatTemperature(myMomentModel.weather, false);
		}

		// The icon is created on the first call that has a location, and added inside the weather
		// container.
		if (myWeatherIcon == null) {
			Texture[] textures = YoStageContext.getInstance().resources.getTextures("weather_icons_large");
			myWeatherIcon = new WeatherIcon(textures);
			myWeatherContainer.addChild(myWeatherIcon);
		}
		myWeatherIcon.selectWeather(myMomentModel.weather, myMomentModel.isNight());
		// Expired weather hides the icon; doLayout checks expiry again on the next layout.
		if (myMomentModel.weather.isExpired()) myWeatherIcon.setVisible(false);
		myTemperatureTxt.setText(temperatureString);
		invalidate();
	}

	public void setLocationId (String id) {
		// A repeated id, including null twice, does nothing.
		if (ObjectUtils.equal(myLocationId, id)) {
			return;
		}
		myLocationId = id;
		// A null id leaves the Location's id unchanged, but a null myLocationId still blanks the
		// title and weather.
		if (myLocation != null && id != null) {
			myLocation.setId(id);
		}
		updateTitle();
		reflectWeather();
	}
}
