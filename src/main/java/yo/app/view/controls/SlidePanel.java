/*
 * Makes a container slide vertically between two positions using a two-cell vertical CellScroller
 * attached to itself: cell 0 is open and cell 1 is closed. As the scroller moves, its offset
 * becomes the panel's y and a progress from 0 to 1 that is reported to the host screen. Drag start
 * and fling end are forwarded to the host and re-dispatched through dragStartEvent and
 * toggledEvent. When a fling ends in a changed state, the open flag is saved through
 * SlidePanelOptions on the main thread.
 */
package yo.app.view.controls;

import rs.lib.AndroidHost;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.gui.Container;
import rs.lib.ui.CellScroller;
import yo.host.model.provider.EditionHelper;
import yo.host.model.provider.SlidePanelOptions;

public class SlidePanel extends Container {
    private final EventListener dragStartListener = new EventListener() {
        public void onEvent(Event e) {
            // It marks dragging and reports the starting progress.
            dragging = true;
            float y = getY();
            float progress = toProgress(y);
            // A selected index other than 0 at drag start means the panel was closed, so this drag
            // opens it.
            boolean isOpening = slider.getSelectedIndex() != 0;
            host.onSlideStart(progress, isOpening);

            dragStartEvent.dispatch(null);
        }
    };

    private EventListener positionListener = new EventListener() {
        public void onEvent(Event e) {
            applyPosition(slider.getOffset());
        }
    };

    private EventListener toggleListener = new EventListener() {
        public void onEvent(Event e) {
            host.onSlideEnd();
            boolean value = slider.getSelectedIndex() == 0;
            // Acts only when the state really changed; saving the flag and the edition callbacks
            // are posted to the main thread, while host invalidation happens at once.
            if(SlidePanelOptions.isOpen() != value) {
                final boolean finalValue = value;
                AndroidHost.getInstance().mainThreadController.post(new Runnable(){
                    @Override
                    public void run() {
                        SlidePanelOptions.setOpen(finalValue);
                        if(finalValue) EditionHelper.onSlidePanelOpen(); else EditionHelper.onSlidePanelClose();
                    }
                });
                host.invalidate();
            }

            // dragging is cleared before toggledEvent fires, so listeners already see the drag as
            // ended.
            dragging = false;
            toggledEvent.dispatch(null);
        }
    };

    private final MainScreen host;
    protected CellScroller slider;
    public EventDispatcher dragStartEvent = new EventDispatcher();
    public EventDispatcher toggledEvent = new EventDispatcher();
    private boolean dragging = false;
    private float progress = 0;

    public SlidePanel(MainScreen host) {
        this.host = host;
        setInteractive(true);
        slider = new CellScroller();
        slider.setOrientation("vertical");
        slider.dragStarted.add(dragStartListener);
        slider.positionChanged.add(positionListener);
        slider.flingEnded.add(toggleListener);
        slider.setVisibleCount(1);
        slider.setCellCount(2);
        // The cell size is the travel distance; setPosition replaces this initial 400.
        slider.setCellSize(400);
        // The offset cannot pass 0, the open position, and the zero bounce keeps it from
        // overshooting there.
        slider.setMaxOffset(0);
        slider.setBounce(0);
        slider.strictDrag = false;
        slider.attach(this);
    }

    @Override
    protected void doDispose() {
        slider.dragStarted.remove(dragStartListener);
        slider.positionChanged.remove(positionListener);
        slider.flingEnded.remove(toggleListener);
        slider.detach();
    }

    @Override
    public boolean hitTest(float x, float y) {
        // Only points whose y is above the current cell size count as hits.
        return super.hitTest(x, y) && y < getPosition();
    }

    public void setPosition(float value) {
        // An unchanged size returns early; otherwise the selection is re-applied so the panel
        // snaps to its current cell at the new size.
        if(slider.getCellSize() == value) return;
        slider.setCellSize(value);
        slider.applySelection();
    }

    private float getPosition() {
        return slider.getCellSize();
    }

    private void applyPosition(float p) {
        // y is floored to whole pixels, while progress uses the exact offset.
        super.setY((float)Math.floor(p));
        progress = toProgress(p);
        host.onSlideProgress(progress);
    }

    public void close() {
        slider.scrollToPage(0);
    }

    public CellScroller getSlider() {
        return slider;
    }

    /**
     * With cell size 400, offset -100 gives 1 - 0.25 = 0.75, offset 0 gives 1 (open) and -400
     * gives 0; values beyond that range are clamped.
     */
    private float toProgress(float offset) {
        return 1 - Math.min(1, Math.max(0, -offset/slider.getCellSize()));
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean isOpen() {
        return slider.getSelectedIndex() == 0;
    }
}
