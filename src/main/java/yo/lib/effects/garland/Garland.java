package yo.lib.effects.garland;

import rs.lib.color.ColorTransformUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.Container;
import rs.lib.graphics.DisplayObject;
import rs.lib.time.TimeTicker;

import yo.lib.stage.model.NewYearMonitor;

/**
 * A garland for the New Year: its lamps are the pictures in its container, which shows while the
 * monitor says it is the season. In the dark the lamps are lit and blink over a cycle of period
 * ms, each off for offPhase of the cycle: in turn, a lamp frameFraction of a cycle after the one
 * before it (style 1), or all together (style 2). By day they hang unlit.
 */
public class Garland {
	private static final float UNLIT_ALPHA = 0.35f;
	public float lampScale = 1;
	public float glowAlpha = 1;
	public int period = 2000;
	public float offPhase = 0.3f;
	public float frameFraction = 0.1f;

	private final Container myContainer;
	private final TimeTicker myTicker;
	private NewYearMonitor myMonitor;
	private int myStyle = 1;
	private boolean myIsPlay = false;
	private boolean myIsOffMode = false;
	private final float[] myLampColorTransform = ColorTransformUtil.create();
	private long myTime = 0;

	private final EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// Time stands still while paused, so the blinking resumes where it stopped.
			if (!myIsPlay) return;
			myTime += myTicker.elapsed;
			update();
		}
	};

	private final EventListener onSeasonChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};

	public Garland(Container container, TimeTicker ticker) {
		myContainer = container;
		myTicker = ticker;
		ticker.tickSignal.add(onTick);
	}

	public void setNewYearMonitor(NewYearMonitor value) {
		// The old monitor is left before the new one is joined, so its season changes no longer
		// reach this garland.
		if (myMonitor != null) myMonitor.onChange.remove(onSeasonChange);
		myMonitor = value;
		if (value != null) value.onChange.add(onSeasonChange);
		update();
	}

	public void setPlay(boolean value) {
		myIsPlay = value;
	}

	public void setStyle(int value) {
		myStyle = value;
		update();
	}

	/**
	 * The lamps' light, and offMode: dark enough for a lamp that is off to be told from one that is
	 * on, so that they blink; else they all hang unlit.
	 */
	public void updateLight(float[] lampColorTransform, boolean offMode) {
		ColorTransformUtil.copy(lampColorTransform, myLampColorTransform);
		myIsOffMode = offMode;
		update();
	}

	/**
	 * Whether the lamp of the index is lit now.
	 */
	public boolean isLampOn(int index) {
		// Outside offMode no lamp is ever on, so none blinks.
		if (!myIsOffMode) return false;
		// For example, with period 2000 at time 2500 the phase is 1.25: lamp 0 (fraction 0.25 <
		// 0.3) is off, lamp 1 in style 1 (0.35) is on.
		float phase = (float) myTime / period + (myStyle == 1 ? index * frameFraction : 0);
		return phase - (float) Math.floor(phase) >= offPhase;
	}

	private void update() {
		// With no monitor the garland always shows.
		myContainer.setVisible(myMonitor == null || myMonitor.isNewYear());
		if (!myContainer.isVisible()) return;
		for (int i = 0; i < myContainer.children.size(); i++) {
			DisplayObject lamp = myContainer.getChildAt(i);
			lamp.setScaleX(lampScale);
			lamp.setScaleY(lampScale);
			boolean on = isLampOn(i);
			float[] ct = lamp.requestColorTransform();
			ColorTransformUtil.copy(myLampColorTransform, ct);
			// The light's colour is kept from the transform; only alpha tells a lit lamp from an
			// unlit one.
			ct[3] = on ? glowAlpha : UNLIT_ALPHA;
			lamp.applyColorTransform();
		}
	}

	public void dispose() {
		myTicker.tickSignal.remove(onTick);
		// Clearing the monitor through the setter also removes the season listener and runs
		// update() once more.
		setNewYearMonitor(null);
	}
}
