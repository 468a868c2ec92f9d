/*
 * Wraps a TimeLabel for the given moment in a skinned control that picks either the default or a
 * transparent skin. It sizes itself from the renderer scale, the host's 12/24-hour setting and the
 * screen class. The size is computed on attach and, in debug builds only, again on each host time
 * format change.
 */
package yo.lib.ui;

import rs.lib.Log2;
import rs.lib.AppUtils;
import rs.lib.gui.SkinnedControl;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.AndroidHost;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Container;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;

public class TimeIndicator extends SkinnedControl {
	private boolean myIsTransparent = false;
	private Container myTransparentSkin;
	public TimeIndicator(Moment moment) {
		super(new TimeLabel(moment));
		name = "timeIndicator";
	}
	
	public void setTransparent(boolean b) {
		if(myIsTransparent == b) return;
		myIsTransparent = b;
		invalidateSkin();
	}
	
	protected void doStageAdded() {
		super.doStageAdded();
		// Outside debug builds no format listener is added, so the size stays as computed at
		// attach.
		if (Log2.debug) {
			AndroidHost.getInstance().onTimeFormatChange.add(onTimeFormatChange);
		}
		updateSize();
	}
	
	protected void doStageRemoved() {
		if (Log2.debug) {
			AndroidHost.getInstance().onTimeFormatChange.remove(onTimeFormatChange);
		}
		super.doStageRemoved();
	}
	
	protected DisplayObject doPickSkin() {
		DisplayObject skin = myDefaultSkin;
		// Transparent mode returns myTransparentSkin, otherwise the default skin.
		if(myIsTransparent) skin = myTransparentSkin;
		return skin;
	}
	
	public void setTransparentSkin(Container skin) {
		if(myTransparentSkin == skin) return;
		myTransparentSkin = skin;
		invalidateSkin();
	}
	
	private EventListener onTimeFormatChange = new EventListener() {
		public void onEvent(Event e) {
			updateSize();
		}
	};
	private void updateSize() {
		float scale = stage.getRenderer().scale;
		// Example: scale 2 in 12-hour format gives w = 200 + 40 = 240 and h = 68; on a non-compact
		// screen both grow by half to 360 and 102 before truncation to int.
		float w = 100 * scale;
		
		TimeFormat tf = AndroidHost.getInstance().getTimeFormat();
		boolean is24Hour = tf.is24Hour();
		if(!is24Hour) w += 20 * scale;
		float h = 34 * scale;
		if(!AppUtils.isCompactScreen) {
			w *= 1.5;
			h *= 1.5;
		}
		setSize((int)w, (int)h);
	}

}
