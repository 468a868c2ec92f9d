/*
 * Wraps one control and takes its size, falling back to 20 by 20 when there is none; a resize of
 * the content invalidates the wrapper so that it measures again.
 */
package rs.lib.gui;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

public class ContentWrapper extends Control {
	private Control content;
	private EventListener resizeListener = new EventListener() {
		public void onEvent(Event e) {
			// Resizes raised while this wrapper lays out its content are ignored, so validating
			// the content does not invalidate the wrapper again.
			if (layoutInProgress) return;
			invalidate();
		}
	};
	private boolean layoutInProgress = false;
	
	ContentWrapper() {
		this(null);
	}
	
	public ContentWrapper(Control con) {
		if (con != null) setContent(con);
	}
	
	@Override
	protected void doLayout() {
		layoutInProgress = true;
		float w = 20;
		float h = 20;
		
		if (content != null) {
			content.validate();
			w = content.getWidth();
			h = content.getHeight();
		}
		
		setSizeInternal(w, h, false);
		
		if (content != null) {
			// Offsetting the content by its pivot puts its local origin at the wrapper's origin.
			content.setX(content.getPivotX());
			content.setY(content.getPivotY());
		}
		layoutInProgress = false;
	}
	
	public void setContent(Control value) {
		if (content == value) return;
		
		if (content != null) {
			content.onResize.removeListener(resizeListener);
			removeChild(content);
		}
		
		content = value;
		
		if (value != null) {
			addChild(value);
			content.onResize.addListener(resizeListener);
		}
		
		invalidate();
	}
}
