/*
 * Shows a fading status panel for the moment model's weather: a row with a label and a reload
 * button, with a "Change" button and a details button below it. While the panel is on stage, it
 * listens to model changes, to new weather tasks on the location, to the current task's finish
 * signal and to a notification timer. Every one of these listeners calls update(), which picks the
 * label text, decides which buttons show and sets the target alpha. When a task finishes without
 * being cancelled, the timer restarts, with a longer delay if any leaf task was manual. Touches
 * track a pressed state and dispatch onAction when released over the panel.
 */
package yo.lib.ui.weather;

import java.util.List;

import rs.lib.AndroidHost;
import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.graphics.Icon;
import rs.lib.graphics.MotionEvent;
import rs.lib.gui.Button2;
import rs.lib.gui.Container;
import rs.lib.gui.LayoutContainer;
import rs.lib.gui.PressableSkin;
import rs.lib.gui.Renderer;
import rs.lib.gui.layout.ColumnLayout;
import rs.lib.gui.layout.RowLayout;
import rs.lib.locale.RsLocale;
import rs.lib.net.InternetAccess;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.TaskWrapper;
import rs.lib.util.ObjectUtils;
import rs.lib.util.Timer;

import yo.lib.YoStageContext;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

public class WeatherStatePanel extends Container {
	/**
	 * Timer delay used after a finished update that included a manual task; NOTIFICATION_DELAY is
	 * used otherwise.
	 */
	private static final long MANUAL_UPDATE_NOTIFICATION_DELAY = 3000;
	private static final long NOTIFICATION_DELAY = 1000;

	private MomentModel myMomentModel;
	private LayoutContainer myHorizontalContainer;
	private Button2 myLabelButton;
	private Button2 myReloadButton;
	private Button2 myDetailsButton;
	private Button2 myChangeButton;
	/**
	 * The task whose finish and progress signals are listened to; null between tasks and while off
	 * stage.
	 */
	private CompositeTask myCurrentWeatherTask;
	/**
	 * Its running state gates the error and update-time texts in update(), and each of its tick
	 * events calls update() again.
	 */
	private Timer myNotificationTimer;
	private Icon myPencilIcon;
	private Icon mySmallPencilIcon;
	
	private EventListener onReloadAction = new EventListener() {

		@Override
		public void onEvent(Event e) {
			// The reload is posted to the host's UI thread instead of running inside the press
			// dispatch.
			AndroidHost.getInstance().uiThread.post(new Runnable() {
				
				@Override
				public void run() {
					myMomentModel.location.weather.reload(true);				
				}
			});
		}
	};

	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			MomentModelDelta delta = (MomentModelDelta)((EventMessage)e).data;
			// Only deltas that flag everything or the weather part cause a redraw.
			if (!delta.all && !delta.weather) return;
			update();
		}
	};
	
	private EventListener onLocationWeatherTaskLaunch = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// A launch while a task is still tracked breaks the rule that onWeatherTaskFinish
			// clears the field first.
			if (myCurrentWeatherTask != null) throw new RuntimeException("myCurrentWeatherTask is not null");
			
			CompositeTask task = (CompositeTask) ((TaskEvent)event).getTask();
			myCurrentWeatherTask = task;
			
			myCurrentWeatherTask.onProgressSignal.addListener(onWeatherTaskProgress);
			myCurrentWeatherTask.onFinishSignal.addListener(onWeatherTaskFinish);
			update();
		}
	};
	
	private EventListener onWeatherTaskFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The local copy is kept because the field is cleared before the cancel check; the
			// listeners are removed first so this panel stops hearing from the finished task.
			CompositeTask task = myCurrentWeatherTask;
			myCurrentWeatherTask.onFinishSignal.removeListener(onWeatherTaskFinish);
			myCurrentWeatherTask.onProgressSignal.removeListener(onWeatherTaskProgress);
			myCurrentWeatherTask = null;
			// A cancelled task leaves the timer alone and skips update().
			if (task.isCancelled()) return;
			
			boolean hasManualTask = hasManualTask(task);
			myWasManualUpdate = hasManualTask;
			// For example, a manual reload gives a delay of 3000 and an automatic update gives
			// 1000; reset and start then reopen the notification window.
			myNotificationTimer.setDelay(myWasManualUpdate ? MANUAL_UPDATE_NOTIFICATION_DELAY : NOTIFICATION_DELAY);
			myNotificationTimer.reset();
			myNotificationTimer.start();
			
			update();
		}
	};
	
	private EventListener onWeatherTaskProgress = new EventListener() {
		@Override
		public void onEvent(Event event) {
		}
	};
	
	private EventListener tickNotification = new EventListener() {
		@Override
		public void onEvent(Event event) {
			update();	
		}
	};
	
	/**
	 * The gap separates the label row, the change button and the details button in the root
	 * column.
	 */
	private static ColumnLayout createRootLayout()	{
		ColumnLayout layout = new ColumnLayout();
		layout.setGap(5);
		return layout;
	}
	
	/**
	 * The panel starts hidden at alpha 0; update() makes it visible and sets a target alpha.
	 */
	public WeatherStatePanel(MomentModel momentModel) {
		super(new LayoutContainer(createRootLayout()));
		
		myMomentModel = momentModel;
		this.name = "weatherStatePanel";
		myNotificationTimer = new Timer(NOTIFICATION_DELAY, 1);
		
		setVisible(false);
		setAlpha(0);
	}

	@Override
	public void doDispose() {
		// The timer is disposed here and not in doStageRemoved, because the constructor creates it
		// once and it is reused across stage attachments.
		myNotificationTimer.dispose();
		myNotificationTimer = null;
		
		super.doDispose();
	}

	@Override
	protected void doInit() {
		Renderer r = stage.getRenderer();
		
		// The same icon asset is loaded twice so each copy keeps its own scale: full size for the
		// change button and 0.8 for the details button.
		myPencilIcon = YoStageContext.getInstance().assets.loadIcon("pencil");
		myPencilIcon.setScaleX(1.0F);
		myPencilIcon.setScaleY(1.0F);
		
		mySmallPencilIcon = YoStageContext.getInstance().assets.loadIcon("pencil");
		mySmallPencilIcon.setScaleX(0.8F);
		mySmallPencilIcon.setScaleY(0.8F);
		
		RowLayout layout = new RowLayout();
		layout.setOrientation(2);
		myHorizontalContainer = new LayoutContainer(layout);
		myHorizontalContainer.setFitContent(true);
		getContent().addChild(myHorizontalContainer);
		
		Button2 labelButton = new Button2();
		labelButton.hovered = true;
		labelButton.name = "yo-transparent-button";
		labelButton.setAlphaStyle("alpha");
		labelButton.setColorStyle("color");
		labelButton.init();
		labelButton.getOrCreateLabel().setText("Test...");
		labelButton.setInteractive(false);
		myLabelButton = labelButton;
		myHorizontalContainer.addChild(labelButton);
		labelButton.validate();
		
		Button2 reloadButton = new Button2();
		reloadButton.hovered = true;
		reloadButton.setAlphaStyle("alpha");
		reloadButton.setColorStyle("color");
		myReloadButton = reloadButton;
		reloadButton.name = "yo-transparent-button";
		
		reloadButton.onPress.addListener(onReloadAction);
		
		float density = r.density;
		reloadButton.setIcon(YoStageContext.getInstance().assets.loadIcon("reload"));
		reloadButton.setPivotX(0 * density);
		reloadButton.setPivotY(0 * density);
		
		// The touch target is at least 44 density-scaled units each way, whatever the icon size.
		reloadButton.minTouchWidth = 44 * density;
		reloadButton.minTouchHeight = 44 * density;
		
		myHorizontalContainer.addChild(reloadButton);

		Button2 changeButton = new Button2();
		changeButton.hovered = true;
		changeButton.name = "yo-transparent-button";
		changeButton.setAlphaStyle("alpha");
		changeButton.setColorStyle("color");
		changeButton.init();
		changeButton.setPaddingTop(0);
		changeButton.setMinHeight(0);
		changeButton.getOrCreateLabel().setText(RsLocale.translate("Change"));
		changeButton.setIcon(myPencilIcon);
		changeButton.setAlignment(Button2.ALIGN_END);
		changeButton.setInteractive(false);
		myChangeButton = changeButton;
		changeButton.validate();
		
		// Both lower buttons go into the root column below the label row and stay hidden until
		// update() decides otherwise.
		getContent().addChild(changeButton);
		changeButton.setVisible(false);
		
		Button2 detailsButton = new Button2();
		detailsButton.name = "yo-transparent-button";
		detailsButton.hovered = true;
		detailsButton.setAlphaStyle("alpha");
		detailsButton.setColorStyle("color");
		detailsButton.init();
		detailsButton.setPaddingTop(0);
		detailsButton.setMinHeight(0);
		detailsButton.getOrCreateLabel().setText(r.strings.getDetailsText());
		detailsButton.setInteractive(false);
		detailsButton.setAlignment(Button2.ALIGN_END);
		myDetailsButton = detailsButton;
		
		
		detailsButton.setVisible(false);
		
		detailsButton.validate();
		getContent().addChild(detailsButton);
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		
		float density = stage.getRenderer().density;
		RowLayout r = ((RowLayout)myHorizontalContainer.getLayout());
		// The spacing depends on renderer density, which is read here once the panel has a stage.
		r.setSpacing(10 * density);
		
		myNotificationTimer.tickEvents.addListener(tickNotification);
		
		onMotion.addListener(handleMotion);
		myMomentModel.onChange.addListener(onMomentModelChange);
		myMomentModel.location.weather.onNewTask.addListener(onLocationWeatherTaskLaunch);

		// A task already running when the panel attaches is adopted here so that its finish still
		// reaches the panel.
		myCurrentWeatherTask = myMomentModel.location.weather.getWeatherTask();
		if (myCurrentWeatherTask != null) {
			myCurrentWeatherTask.onFinishSignal.addListener(onWeatherTaskFinish);
			myCurrentWeatherTask.onProgressSignal.addListener(onWeatherTaskProgress);
			
		}
		update();
	}
	
	@Override
	protected void doStageRemoved()	{
		// Mirrors doStageAdded: every subscription is dropped so the model, the task and the timer
		// stop calling into a panel that is off stage.
		if (myCurrentWeatherTask != null) {
			myCurrentWeatherTask.onFinishSignal.removeListener(onWeatherTaskFinish);
			myCurrentWeatherTask.onProgressSignal.removeListener(onWeatherTaskProgress);
			myCurrentWeatherTask = null;
			
		}
		myMomentModel.onChange.removeListener(onMomentModelChange);
		myMomentModel.location.weather.onNewTask.removeListener(onLocationWeatherTaskLaunch);
		myNotificationTimer.tickEvents.removeListener(tickNotification);
		
		super.doStageRemoved();
		onMotion.removeListener(handleMotion);
	}
	
	// Recursively checks whether any of the child weather tasks was started manually
	private boolean hasManualTask(CompositeTask task) {
		// Every child is visited, without stopping at the first match. Wrappers are unwrapped,
		// composites recurse, and any other leaf is cast to WeatherTask and its manual flag is
		// read. Example: children [wrapper(composite[task manual=false]), task manual=true] give
		// true.
		boolean result = false;
		List<Task> tasks = task.getChildren();
		int n = tasks.size();
		for (int i = 0; i < n; i++) {
			Task child = tasks.get(i);
			if (child instanceof TaskWrapper) {
				child = ((TaskWrapper)child).getTask();
			}
			if (child instanceof CompositeTask) {
				if (hasManualTask((CompositeTask)child)) result = true;
			}
			else {
				// A second unwrap handles a wrapper whose inner task is itself a wrapper.
				if (child instanceof TaskWrapper) {
					child = ((TaskWrapper)child).getTask();
				}
				if (((WeatherTask)child).manual) result = true;
			}
			
		}
		
		return result;
	}

	/**
	 * Rebuilds the whole panel from the current task, weather, timer and press state; it runs on
	 * every listener event, press change and stage attach.
	 */
	public void update() {
		Task weatherTask = (Task)myMomentModel.location.weather.getWeatherTask();
		
		Weather weather = myMomentModel.weather;
		
		String error = null;
		
		LocationInfo locationInfo = myMomentModel.location.getInfo();
		Icon loadingIcon = null;
				
		boolean isPws;
		// A station counts only for current weather. It comes from the location info, falling back
		// to the server info's station, and is a PWS only if the station says so, the host allows
		// it and the weather has no error.
		boolean isCurrent = ObjectUtils.equals(weather.getSource(), "current");
		StationInfo pws = isCurrent ? locationInfo.getStationInfo() : null;
		if (isCurrent && pws == null) pws = locationInfo.getServerInfo().getStationInfo();
		isPws = pws != null && pws.isPws() && AndroidHost.getInstance().isPwsAvailable() && weather.getError() == null;
	
		// The reload button shows only when no task exists, the weather has an error, feedback is
		// on and the error code is not "internetAccessLocked".
		myReloadButton.setVisible(weatherTask == null && weather.getError() != null && showWeatherErrorFeedback && !ObjectUtils.equals(weather.getError().getCode(), "internetAccessLocked"));
		myHorizontalContainer.invalidateAll();
		boolean isError = false;
		boolean isErrorShown = false;
		boolean isDetailsVisible = false;
		boolean isVisible = false;
		
		// A task that exists but has finished counts as idle.
		boolean isUpdating = weatherTask != null && !weatherTask.isFinished();
		RsError er = weather.getError();
		if (er != null) {
			error = RsLocale.translate(weather.getError().getMessage()); 
			// This is the fallback text when translating the error message gives null.
			if (error == null) {
				error = RsLocale.translate("Update error");
			}
		}
		// When idle, the order of priority is: the error while the timer runs, then expired
		// weather, then the update time while the timer runs, then in debug mode visible only
		// while pressed; otherwise the panel is hidden. Example: a failed manual update shows its
		// error for 3000, then fades.
		if (!isUpdating) {
			if (er != null && showWeatherErrorFeedback && !ObjectUtils.equals(weather.getError().getCode(), "internetAccessLocked") && myNotificationTimer.isRunning()) {
				myLabelButton.getLabel().setText(RsLocale.translate(error));
				isErrorShown = true;
				isVisible = true;
			}
			else if (weather.isExpired() && showWeatherErrorFeedback && !InternetAccess.isLocked()) {
				isVisible = true;
				isError = true;		
				String not = RsLocale.translate("Weather expired");
				myLabelButton.getLabel().setText(isPws ? RsLocale.translate("Station is out of order") : not);
				isDetailsVisible = true;
			}
			else if (myNotificationTimer.isRunning()) {
				isVisible = true;
				myLabelButton.getLabel().setText(WeatherUtil.formatUpdateTime(weather));
			}		
			else if (Log2.debug) {
				isVisible = myIsPressed;
			}	
		}
		else {
			myLabelButton.getLabel().setText(RsLocale.translate("Updating weather")+"...");
			myLabelButton.setIcon(loadingIcon);
			isVisible = true;
		}
		myLabelButton.setVisible(true);
		// Because isPws requires no weather error, this shows in practice only through the expired
		// branch.
		myChangeButton.setVisible(isPws && (isErrorShown || isError));
		
		// When the panel is hidden and stays hidden, the return skips all the details and layout
		// work.
		if (!isVisible && !isVisible()) {
			return;
		}
		if (myDetailsButton != null) {
			// Details show for idle current weather with a known station, or whenever the expired
			// branch asks for them.
			boolean isVisible2 = !isUpdating && ObjectUtils.equals(weather.getSource(), "current") && pws != null;
			isVisible2 |= isDetailsVisible;
			if (myDetailsButton.isVisible() != isVisible2) {
				myDetailsButton.setVisible(isVisible2);
				getContent().invalidate();
				invalidate();
			}
			if (isVisible2) {
				// The text defaults to the provider name; with a station it becomes "id - name",
				// prefixed with the translated "Airport" when the station is not a PWS. The
				// expired branch adds the update time on a second line.
				String text = WeatherManager.getProviderName(weather.providerId);
				if (ObjectUtils.equals(weather.getSource(), "current") && pws != null) {
					if (pws.getName() != null) {
						text = pws.getName();
						if (text != null) {
							String id = pws.getCleanId();
							if (id != null) {
								text = id + " - " + text;
							}
							if (!pws.isPws()) {
								text = RsLocale.translate("Airport") + " " + text;
							}
						}
					}
				}
				if (isDetailsVisible) {
					text += "\n" + WeatherUtil.formatUpdateTime(weather);
				}
				myDetailsButton.getOrCreateLabel().setText(text);
				myDetailsButton.invalidate();
				invalidate();
			}
			// The small pencil shows only when the panel is editable and the change button isn't
			// already showing its own pencil.
			myDetailsButton.setIcon(myIsEditable && !myChangeButton.isVisible() ? mySmallPencilIcon : null);
		}
		// The panel turns visible at alpha 0 first so the target alpha starts from transparent;
		// hiding only sets the target to 0.
		if (isVisible && !isVisible()) {
			setAlpha(0);
			setVisible(true);
		}
		setTargetAlpha(isVisible ? 1 : 0);
		invalidate();
		myLabelButton.invalidate();
		myHorizontalContainer.invalidate();
		validate();
	}
	
	public Button2 getReloadButton() {
		return myReloadButton;
	}

	/**
	 * Dispatched with null data when a press is released over the panel.
	 */
	public EventDispatcher onAction = new EventDispatcher();
	private boolean myWasManualUpdate = false;
	/**
	 * When false, this suppresses the reload button, the error text and the expired text.
	 */
	public boolean showWeatherErrorFeedback = true;
	private boolean myIsEditable = false;
	private boolean myIsHudReadConflict = false;
	
	private void onTouchBegan(MotionEvent e) {
		Log2.log("WeatherStatePanel.onTouchBegan(), e.consumed=" + e.consumed);
		
		// A touch already consumed elsewhere does not press the panel.
		if (e.consumed) return;
		
		setPressed(true);
		
	}
	
	private void onTouchMove(MotionEvent e) {
		reflectPress();
	}
	
	private void onTouchEnd(MotionEvent e) {
		Log2.log("WeatherStatePanel.onTouchEnd()");
		// The action fires only if the panel is still pressed, the touch is still over it and the
		// touch was not consumed.
		if (myIsPressed && isHit() && !e.consumed) {
			onAction.dispatch(null);
		}
		setPressed(false);
	}
	
	@Override
	public void setPressed(boolean isPressed) {
		// Repeated values are ignored so that update() does not rerun.
		if (myIsPressed == isPressed) return;
		myIsPressed = isPressed;
		reflectPress();
	}
	
	public void cancelPress() {
		setPressed(false);
	}
	
	
	private void reflectPress() {
		// The pressed look holds only while the finger stays over the panel; update() reruns
		// because the debug branch shows the panel only while pressed.
		boolean pressed = myIsPressed && isHit();
		if (mySkin instanceof PressableSkin) {
			((PressableSkin)mySkin).setPressed(pressed);
		}

		update();
		
	}

	private EventListener handleMotion = new EventListener() {
		@Override
		public void onEvent(Event e) {
			MotionEvent mev = (MotionEvent)e;
			// forceHandled is set on every motion event, including the kinds not handled below.
			mev.forceHandled = true;
			
			if (mev.isTouchBegin()) {
				onTouchBegan(mev);
			}
			else if (mev.isTouchMove()) {
				onTouchMove(mev);
			}
			else if (mev.isTouchEnd()) {
				onTouchEnd(mev);
			}
		}
	};
	/**
	 * Whether the screen's texts must give way to something read over them.
	 */
	public void setHudReadConflict(boolean value) {
		myIsHudReadConflict = value;
	}

	public void setEditable(boolean isEditable) {
		if (myIsEditable == isEditable) return;
		myIsEditable = isEditable;
		// Being editable also turns interactivity on so that touches reach handleMotion.
		setInteractive(isEditable);
		if (myDetailsButton != null) {
			myDetailsButton.setIcon(myIsEditable ? mySmallPencilIcon : null);
		}
	}
}
