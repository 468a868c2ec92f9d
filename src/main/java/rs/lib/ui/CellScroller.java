/*
 * Turns touch events from an attached MotionTarget into a scroll offset along one axis over a row
 * of equal cells, then animates a spring-driven fling that settles on a cell edge. Touch down
 * records the origin and a candidate cell range. Moving past the touch slop starts a drag whose
 * offset is elastically clamped at both ends. Touch up takes a release velocity from a
 * FlingTracker and starts a 60 fps frame timer that calls stepFling until the target is reached.
 * Every offset change goes through setOffset, which fires positionChanged. The cell layout values
 * must be set before dragging, because the bounds and index ranges are computed from them.
 */
package rs.lib.ui;

import rs.lib.AppUtils;
import rs.lib.Log2;
import rs.lib.graphics.MotionTarget;
import rs.lib.graphics.Point2;
import rs.lib.graphics.TouchEvent;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.util.ObjectUtils;
import rs.lib.util.Timer;
import rs.lib.cache.ImageCache;

public class CellScroller {
	
	/**
	 * Runs on every frameTimer tick; the timer runs from a touch up or fling() call until
	 * stepFling settles or a new touch down stops it.
	 */
	private EventListener frameListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			stepFling();
			
			ImageCache.getInstance().getCache().clear();
		}
	};
	
	private EventListener motionListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Touches on a hidden target are ignored, so no drag state changes while it is hidden.
			if (!target.isVisible()) 
				return;
			
			TouchEvent te = (TouchEvent)event;
			// While paused, each event arrives marked consumed; onDragMove clears the flag again
			// once a drag is active.
			te.consumed = paused;
			
			if (te.isDown())
				onDragStart(te);
			else 
			if (te.isMove())
				onDragMove(te);
			else
			if (te.isUp())
				onDragEnd(te);
		}		
	};
	
	/** event fired when dragging started */
	public EventDispatcher dragStarted = new EventDispatcher();
	
	/** event fired when position changed during fling or drag */
	public EventDispatcher positionChanged = new EventDispatcher();
	
	/** event fired when cell index changed
	 * after user scroll finish or programmaticaly via {@link #setSelectedIndex} */
	public EventDispatcher cellChanged = new EventDispatcher();
	
	/** event fired on touch up when no dragging happened */
	public EventDispatcher dragEnded = new EventDispatcher();
	
	/** event fired when fling finished */
	public EventDispatcher flingEnded = new EventDispatcher();
	
	public boolean paused = false;
	
	/** when true, no drag starts once the cursor has moved across the scroll axis */
	public boolean strictDrag = true;
	
	/**
	 * Takes effect only together with RsLocale.rtl; offsets then run from 0 upward instead of from
	 * 0 downward.
	 */
	public boolean reversed = false;
	
	private String orientation = "horizontal";
	
	private MotionTarget target;
	
	private boolean horizontal = true;
	
	private float offset = 0;
	private int cellCount = -1;
	private float cellSize = 0;
	private int visibleCount = 0;
	private float viewport = 0;
	private float maxOffset = 0;
	private float cellSpacing = 0;
	/** how much should bounce from zeroOffset */
	private float bounce = 40;
	
	/**
	 * Set by applySelection: maxOffset when the selection is clamped to the last page, otherwise
	 * 0.
	 */
	private float edgeOffset = 0;
	
	private int selectedIndex = 0; 
	
	/**
	 * Cell range chosen at touch down: at most visibleCount cells either side of the start cell,
	 * clamped to 0..cellCount-1, and swapped in reverse mode; stepFling settles on one of its two
	 * edges.
	 */
	private int startIndex = -1;
	private int maxIndex = -1;
	private int minIndex = -1;
	
	private boolean dragging = false;
	private boolean movedOffAxis = false;
	private float velocity = 0;
	
	private float acceleration = 0;
	/**
	 * NaN means stepFling springs to the nearer range edge; fling() sets an explicit target
	 * instead.
	 */
	private float targetOffset = Float.NaN;
	private long lastFlingTime;
	
	private Point2 dragOrigin;
	private Point2 scrollStart;
	
	/**
	 * Set on touch down, so a touch up that never became a drag fires dragEnded.
	 */
	private boolean dragEndPending = false;
	
	/**
	 * Scratch values used only while computing bounds and swapping indices.
	 */
	private float bound;
	private int swap;
	
	private FlingTracker inertia = new FlingTracker();
	
	private Timer frameTimer;
	
	/**
	 * Spring stiffness: each frame's acceleration is the distance to the target times this value,
	 * divided by AppUtils.scale.
	 */
	private final static float elasticity = 4E-5f;
	/**
	 * Scales the minimum release speed that onDragEnd enforces.
	 */
	private final static float glass = 2.5f;
	
	public CellScroller() {
		// 1000/60 is truncated to a 16 ms tick.
		frameTimer = new Timer((long)(1000f / 60));
		frameTimer.timerEvent.addListener(frameListener);
	}
	
	public void stop() {
		frameTimer.timerEvent.removeListener(frameListener);
		frameTimer.stop();
		detach();
	}
	
	public void attach(MotionTarget target) {
		this.target = target;
		target.onMotion.addListener(motionListener);			
	}
	
	public void detach() {
		if (target == null)
			return;
		
		target.onMotion.removeListener(motionListener);
	}
	
	private void onDragStart(TouchEvent te) {
		
		boolean reverse = reversed && RsLocale.rtl;
		int mul = reverse ? 1 : -1;
		
		movedOffAxis = false;
		dragEndPending = true;
		// A touch landing during a running fling continues straight into a drag, and the earlier
		// index range is kept for the next settle.
		dragging = frameTimer.isRunning();
		frameTimer.stop();
		// For vertical scrolling the axes are swapped, so x is always the scroll axis.
		dragOrigin = new Point2(horizontal ? te.getX() : te.getY(), 
				horizontal ? te.getY() : te.getX());
		scrollStart = new Point2(offset, 0);
		inertia.startTracking(te.getMotion());
		
		if (!dragging) {
			// Example: cellSize 100, spacing 0, offset -250, mul -1 gives 2.5 + 0.99 = 3.49,
			// floored to 3; an exact offset of -200 gives 2.99, floored to 2.
			startIndex = (int) Math.floor(mul * offset/(cellSize+cellSpacing) + 0.99f);
			// Example: visibleCount 1, startIndex 3, cellCount 10 give maxIndex 4 and minIndex 2.
			maxIndex = Math.min(visibleCount + startIndex, cellCount - 1);
			minIndex = Math.max(startIndex - visibleCount, 0);
			
			if (reverse) {
				swap = minIndex;
				minIndex = maxIndex;
				maxIndex = swap;
			}
		}
	}
	
	private void onDragMove(TouchEvent te) {
		
		boolean reverse = reversed && RsLocale.rtl;
				
		if (dragging) {
			// Once a drag is active, the event is passed on unconsumed even when paused.
			te.consumed = false;
		}
		
		// A move with no preceding touch down is ignored.
		if (dragOrigin == null)
			return;
		
		inertia.addSample(te.getMotion());
		
		float x = horizontal ? te.getX() : te.getY();
		float y = horizontal ? te.getY() : te.getX();
		float deltaX = x - dragOrigin.x;
		float deltaY = y - dragOrigin.y;
		
		boolean overSlopX = Math.abs(deltaX) > AppUtils.touchSlop;
		boolean overSlopY = Math.abs(deltaY) > AppUtils.touchSlop;
		

		if (overSlopY)
			movedOffAxis = true;
		// With strictDrag, one off-axis move past the slop blocks dragging for the rest of the
		// touch; the flag resets only on the next down or drag end.
		boolean rejectDrag = strictDrag && movedOffAxis;
		
		if (!rejectDrag && overSlopX && !dragging) {
			dragging = true;
			target.dragged();
			dragStarted.dispatch(null);
		}
		
		if (!dragging)
			return;	
		
		float dstOffset = scrollStart.x + deltaX;
		float b = bounce;
		float max = 0;
		// Example: 10 cells of 100 in a 300 viewport allow offsets from -700 to 0; reverse mode
		// flips this to 0..700.
		float min = -(cellCount * (cellSize + cellSpacing) - getViewport());
		
		if (reverse) {
			bound = min;
			max = -bound;
			min = 0;
		}
		
		// Rubber band: overshoot past an edge approaches bounce asymptotically; with bounce 40, a
		// 40-pixel stretch shows as 40 * (1 - e^-1), about 25.3.
		if (dstOffset > max) {
			
			float stretch = dstOffset - max;
			if (bounce != 0)
				dstOffset = max + (float) ((1 - Math.exp(-stretch/b)) * b);
			else
				dstOffset = max;
		} 
		if (dstOffset < min) {
			if (bounce != 0) {
				float stretch = min - dstOffset;
				dstOffset = min - (float) ((1 - Math.exp(-stretch/b)) * b);
			}
			else
				dstOffset = min;
		}
		
		setOffset(dstOffset);			
}
	
	/**
	 * A viewport of 0 means one cell fills the view.
	 */
	private float getViewport() {
		return viewport == 0 ? cellSize : viewport;
	}
	
	private void onDragEnd(TouchEvent te) {
		inertia.onTouchUp(te.getMotion());
		dragOrigin = null;
		if (!dragging) {
			if (dragEndPending) 
				dragEnded.dispatch(null);
			return;
		}
		
		dragging = false;
		
		movedOffAxis = false;
		
		lastFlingTime = System.currentTimeMillis();
		
		velocity = inertia.computeVelocity();
		
		// Example: glass 2.5, visibleCount 1, cell 100, spacing 0, scale 1 give a floor of 2.5 *
		// 50 / 322, about 0.39. Any velocity between 0.001 and this floor is raised to it, keeping
		// its sign.
		float minAcc = glass * (visibleCount * (cellSize + cellSpacing) / 2) / 322f / AppUtils.scale;
		if (Math.abs(velocity) < minAcc && Math.abs(velocity) > 0.001)
			velocity = minAcc * (velocity > 0 ? 1 : -1);
		
		frameTimer.start();
	}
	
	/**
	 * Each tick integrates the spring acceleration into velocity, moves by velocity * scale *
	 * elapsed ms, and stops once a step would reach or cross the target offset.
	 */
	private void stepFling() {
				
		boolean reverse = reversed && RsLocale.rtl;
		int mul = reverse ? 1 : -1;
		
		long now = System.currentTimeMillis();
		long dt = now - lastFlingTime;
		lastFlingTime = now;
		
		float offset = this.offset;
		float target = targetOffset;
		
		float springedTarget = targetOffset;
		float backward = Float.NaN;
		float forward = Float.NaN;
		
		if (Float.isNaN(targetOffset)) {
			// no explicit target, spring towards the nearer of the two candidate cell edges
			springedTarget = -Math.min(maxIndex * (cellSize + cellSpacing), 
					cellCount * (cellSize + cellSpacing) - getViewport());
			forward = -Math.max(minIndex * (cellSize + cellSpacing), 0);
			
			if (reverse) {
				springedTarget = maxIndex * (cellSize + cellSpacing);		
				forward = Math.min(minIndex * (cellSize + cellSpacing), cellCount * (cellSize + cellSpacing) - getViewport());
			}
			
			backward = springedTarget;
			if (Float.isNaN(springedTarget) || Math.abs(offset - forward) < Math.abs(offset - springedTarget)) {
				springedTarget = forward;
			}			
		}
		
		acceleration = (springedTarget - offset) * elasticity / AppUtils.scale;
		velocity += acceleration * dt;
		
		float dx = velocity * AppUtils.scale * dt;
		
		boolean over = velocity == 0 && acceleration == 0;
		
		// With no explicit target, the stop point follows the direction of motion: backward for
		// negative velocity, forward for positive.
		if (Float.isNaN(target)) {
			if (!Float.isNaN(backward) && velocity < 0)
				target = backward;
			if (!Float.isNaN(forward) && velocity > 0)
				target = forward;
		}
		
		// If this step would reach or pass the target, the fling ends there. Otherwise target
		// becomes the current offset, so a stop caused by zero velocity and zero acceleration
		// keeps the offset in place.
		if (dx >= 0) {
			if (offset + dx >= target)
				over = true;
			else
				target = offset;
		} else {
			if (offset + dx <= target) {
				over = true;
			} else {
				target = offset;
			}
		}
		
		if (over) {
			frameTimer.stop();
			setOffset(target);
			acceleration = 0;
			velocity = 0;
			targetOffset = Float.NaN;
			
			// In single-cell paging the settled offset picks the selection the same way
			// onDragStart picks startIndex.
			if (visibleCount == 1) {
				int set = (int) Math.floor(mul * target/(cellSize+cellSpacing) + 0.99);
				if (selectedIndex != set)
					setSelectedIndex(set);
			}
				
			flingEnded.dispatch(null);
			return;
		}
		
		setOffset(offset + dx);		
	}
	
	/**
	 * Starts from zero velocity, so the spring alone accelerates toward the given offset;
	 * dragStarted is fired for this programmatic scroll too.
	 */
	public void fling(float targetOffset) {
		this.targetOffset = targetOffset;
		velocity = 0;
		lastFlingTime = System.currentTimeMillis();
		frameTimer.start();
		
		dragStarted.dispatch(null);
	}
	
	public void scrollToPage(int index) {
		// Example: page 2 with visibleCount 3 scrolls to cell 6.
		index *= visibleCount;
		scrollToIndex(index);
	}
	
	public void scrollToIndex(int index) {
		boolean reverse = reversed && RsLocale.rtl;
		
		float viewport = getViewport();
		
		// Interior cells are brought in with half a cell of margin; the first and last cells sit
		// flush with the viewport edge.
		float pad = index == 0 || index == cellCount - 1 ? 
				0 : (cellSize / 2) ;
		
		float cX = offset + (index * (cellSize + cellSpacing));
		
		if (reverse) {
			cX = offset + viewport - ((index + 1) * (cellSize + cellSpacing));
		}
		
		float dx = 0;
		// Example: viewport 300, cell 100, spacing 0, offset 0, index 4 give cX 400 and pad 50;
		// 550 > 300, so dx is 250 and the fling goes to -250.
		if (cX + cellSize + pad > viewport) 
			dx = cX + cellSize + pad - viewport;
		else
		if (cX - pad < 0)
			dx = cX - pad;
		
		fling(offset - dx);
	}
	
	/** -1 when the cell starts before the viewport, 1 when it ends after the viewport, otherwise 0 */
	public float cellVisibility(float index) {

		
		boolean reverse = reversed && RsLocale.rtl;
		
		float viewport = getViewport();
		
		if (index == -1) {
			Log2.warn("isCellInsideView(), cellIndex is -1");
			return 0;
		}
		
		float cX = offset +  (cellSize + cellSpacing) * index;
		
		if (reverse) {
			cX = offset + viewport -  (index + 1) * (cellSize + cellSpacing);			
		}
		
				
		if (cX < 0)
			return -1;
		
		if (cX + cellSize > viewport)
			return 1;
		
		return 0;
	}
	
	public float getOffset() {
		return offset;
	}
	
	/** set position of scroller */
	public void setOffset(float offset) {
		// Offsets that do not change fire no positionChanged.
		if (this.offset == offset)
			return;
		this.offset = offset;
		
		positionChanged.dispatch(null);
	}
	
	/** set number of items to be scrolled */
	public void setCellCount(int value) {
		// Layout setters only store values and do not move the offset; applySelection or a fling
		// applies them.
		if (cellCount == value)
			return;
		cellCount = value;
	}
	
	/** set size of each cell */
	public void setCellSize(float value) {
		if (cellSize == value)
			return;
		cellSize = value;
	}
	
	public float getCellSize() {
		return cellSize;
	}
	
	/** number of cells visible at once */
	public void setVisibleCount(int value) {
		if (visibleCount == value)
			return;
		visibleCount = value;
	}
	
	/** extra offset applied when the selection reaches the last cells */
	public void setMaxOffset(float value) {
		if (maxOffset == value)
			return;
		maxOffset = value;
	}
	
	public void setCellSpacing(float value) {
		if (cellSpacing == value)
			return;
		cellSpacing = value;
	}
	
	public void setViewport(float value) {
		if (viewport == value)
			return;
		viewport = value;
	}
	
	public void setBounce(float value) {
		if (bounce == value)
			return;
		bounce = value;
	}
	
	public void setSelectedIndex(int value) {				
		if (selectedIndex == value)
			return;		
		
		selectedIndex = value;
		// With no cell size the offset stays where it is; a later applySelection call moves it.
		if (cellSize != 0)
			applySelection();
		
		cellChanged.dispatch(null);
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public void applySelection() {
		
		boolean reverse = reversed && RsLocale.rtl;
		int mul = reverse ? 1 : -1;
		
		float set = selectedIndex;
		
		edgeOffset = 0;
		// Example: cellCount 10, visibleCount 3, selection 8 clamp to 7 and give offset -700 +
		// maxOffset in normal mode.
		if (set <= 0) {
			edgeOffset = 0;
			set = 0;
		} else 
		if (set >= cellCount - visibleCount) {
			set = (float)cellCount - visibleCount;
			edgeOffset = maxOffset;
		}
		
		float cX = mul * Math.max(0f, set * (cellSize + cellSpacing));
		setOffset(cX + edgeOffset);
	}
	
	public void setOrientation(String value) {
		if (ObjectUtils.equal(orientation, value))
			return;
		
		orientation = value;
		// Any value other than "vertical" means horizontal; the tracker gets the same value.
		horizontal = !ObjectUtils.equal(orientation, "vertical");
		inertia.setOrientation(value);
	}
	
	public float getVelocity() {
		return velocity;
	}
}
