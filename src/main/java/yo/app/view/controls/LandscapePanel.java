/*
 * Shows the loading state of the current landscape's content with a status label, a progress bar
 * and a retry button in a right-aligned linear layout. It subscribes to the start, progress and
 * finish signals of the landscape's content task and to the stage's landscape-change event, moving
 * the task subscriptions from the old landscape to the new one on each change. updateState
 * recomputes the label text, each child's visibility and the panel's own visibility, then
 * relayouts. doDispose undoes every subscription made here.
 */
package yo.app.view.controls;

import android.text.TextUtils;

import android.view.Gravity;
import rs.lib.AppUtils;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gui.Button2;
import rs.lib.gui.Container;
import rs.lib.gui.LayoutContainer;
import rs.lib.gui.ProgressBar;
import rs.lib.gui.Renderer;
import rs.lib.gui.layout.LinearLayout;
import rs.lib.locale.RsLocale;
import rs.lib.task.CompositeTask;

import yo.lib.YoStageContext;
import yo.lib.stage.LandscapeChangeEvent;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;

public class LandscapePanel extends Container {

	private MainScreen host;
	/**
	 * Holds the landscape whose task signals are currently subscribed, so the same task can be
	 * unsubscribed later.
	 */
	private Landscape landscape;
	private Button2 statusLabel;
	private ProgressBar progressBar;
	private final Button2 retryButton;

	private final EventListener contentStartListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateState();
		}
	};

	private final EventListener contentProgressListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			CompositeTask task = landscape.getContentTask();
			// Units done over total units, scaled to percent: 3 of 12 gives 25. A 0/0 task gives
			// NaN, which is shown as 0.
			float progress = (float)task.getUnits()/task.getTotalUnits();
			if (Float.isNaN(progress)) progress = 0;
			progress *= 100;
			progressBar.setProgress(progress);
		}
	};

	private final EventListener contentFinishListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			landscape.getContentTask();
			updateState();
		}
	};

	private EventListener landscapeChangeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			LandscapeChangeEvent e = (LandscapeChangeEvent)event;
			// Listeners leave the old task before the field is replaced, so progress from the
			// replaced landscape no longer reaches this panel.
			CompositeTask oldTask = e.oldLandscape.getContentTask();
			oldTask.onStartSignal.remove(contentStartListener);
			oldTask.onProgressSignal.remove(contentProgressListener);
			oldTask.onFinishSignal.remove(contentFinishListener);
			CompositeTask newTask = e.newLandscape.getContentTask();
			newTask.onStartSignal.add(contentStartListener);
			newTask.onProgressSignal.add(contentProgressListener);
			newTask.onFinishSignal.add(contentFinishListener);
			landscape = e.newLandscape;
			updateState();
		}
	};

	private EventListener retryListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			host.yoStage.getLandscape().retryContent();
		}
	};

	public LandscapePanel(MainScreen host) {
		super(new LayoutContainer(createLayout(host)));
		this.host = host;
		
		name = "landscapePanel";
		// Hidden until updateState finds a running task or an error to report.
		setVisible(false);
		Renderer renderer = host.stage.getRenderer();
		float density = renderer.density;

		Button2 button = new Button2();
		button.name = "yo-transparent-button";
		button.setAlphaStyle("alpha");
		button.setColorStyle("color");
		// The status label is a non-interactive button used only to display text.
		button.setInteractive(false);
		button.init();
		button.getOrCreateLabel().setFontStyle(renderer.fontStyles.getSmallStyle());
		button.setVisible(false);
		getContent().addChild(button);
		statusLabel = button;

		progressBar = new ProgressBar();
		progressBar.setBackgroundColor(0xffffff);
		progressBar.setBarColor(0xffffff);
		progressBar.setBarAlpha(0.8f);
		progressBar.setBackgroundAlpha(0.2f);
		progressBar.setHeight(8 * density);
		getContent().addChild(progressBar);

		button = new Button2();
		button.name = "yo-transparent-button";
		button.setAlphaStyle("alpha");
		button.setColorStyle("color");
		button.init();
		button.getOrCreateLabel().setFontStyle(renderer.fontStyles.getSmallStyle());
		button.getOrCreateLabel().setText(RsLocale.translate("Retry"));
		button.setAlignment(Button2.ALIGN_END);
		button.hovered = true;
		button.onPress.add(retryListener);
		button.setIcon(YoStageContext.getInstance().resourceManager.createImage("reload"));
		button.setPivotX(0 * density);
		button.setPivotY(0 * density);
		// Keeps the retry tap target at least 44 density units in each direction.
		button.minTouchHeight = button.minTouchWidth = 44 * density;
		button.setVisible(false);
		getContent().addChild(button);
		retryButton = button;
		
		YoStage o = host.yoStage;
		o.onLandscapeChange.add(landscapeChangeListener);
		// Subscribes to whichever landscape is current at construction; later swaps are handled by
		// landscapeChangeListener.
		landscape = o.getLandscape();
		CompositeTask task = landscape.getContentTask();
		task.onStartSignal.add(contentStartListener);
		task.onProgressSignal.add(contentProgressListener);
		task.onFinishSignal.add(contentFinishListener);
	}
	
	@Override
	public void doDispose() {
		YoStage o = host.yoStage;
		o.onLandscapeChange.remove(landscapeChangeListener);
		CompositeTask task = landscape.getContentTask();
		task.onStartSignal.remove(contentStartListener);
		task.onProgressSignal.remove(contentProgressListener);
		task.onFinishSignal.remove(contentFinishListener);
		landscape = null;
		super.doDispose();
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// Brings the display in line with the task state when the panel joins a stage.
		updateState();
	}

	private static LinearLayout createLayout(MainScreen host) {
		float density = host.stage.getRenderer().density;

		LinearLayout o = new LinearLayout();
		o.setAlign(Gravity.RIGHT);
		o.setSpacing(4 * density);
		return o;
	}

	private void updateState() {
		YoStage o = host.yoStage;
		Landscape landscape = o.getLandscape();
		
		float density = host.stage.getRenderer().density;
		// Keeps the status text 20 density units narrower than the screen.
		statusLabel.getLabel().setMaxWidth(AppUtils.getScreenWidth() - 20 * density);
		CompositeTask task = this.landscape.getContentTask();
		// A landscape load error reported by the stage takes precedence over the content task's
		// own error.
		Exception error = o.getLandscapeLoadError();
		if (error == null) {
			error = task.getError();
		}
		String locationName = null;
		if (landscape.info != null) {
			locationName = landscape.info.getManifest().getName();
		}

		boolean statusVisible = false;
		// A running task wins over an error. Otherwise an error gives text such as Landscape
		// "Name" followed by the message on a new line, or Landscape "Name" Error when the message
		// is empty.
		if (task.isRunning()) {
			statusVisible = true;
			String text = RsLocale.translate("Loading landscape...");
			statusLabel.setLabelText(text);
		}
		else if(error != null) {
			statusVisible = true;
			String text = RsLocale.translate("Landscape");
			if(locationName != null) text += " \"" + locationName + "\"";
			if(!TextUtils.isEmpty(error.getMessage())) text += "\n" + RsLocale.translate(error.getMessage());
			else text += " " + RsLocale.translate("Error");
			statusLabel.setLabelText(text);
		}
		statusLabel.setVisible(statusVisible);
		
		boolean progressVisible = task.isRunning();
		progressBar.setVisible(progressVisible);
		float progress = (float)task.getUnits()/task.getTotalUnits();
		if (Float.isNaN(progress)) progress = 0;
		progress *= 100;
		progressBar.setProgress(progress);

		// Retry is offered only when there is an error and the task is idle.
		boolean retryButtonVisible = error != null && !task.isRunning();
		retryButton.setVisible(retryButtonVisible);

		// The panel's visibility follows the status label, so with no loading and no error the
		// whole panel is hidden.
		setVisible(statusVisible);
		invalidate();
		apply();
	}
	
	
}
