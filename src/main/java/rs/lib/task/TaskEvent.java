/*
 * Event for task start, progress, label, error and finish. It carries units and totals, an
 * optional retry callback, its own target and a handled flag that listeners set to claim an error.
 * copy() keeps the type, units, totals and callback but not the target or the handled flag.
 */
package rs.lib.task;

import rs.lib.event.Event;

public class TaskEvent extends Event{

	public static interface ErrorCallback {
		void onError(Exception exception, boolean retry);
	}
    
    public int units = 0;
    public int totalUnits = 0;
    public ErrorCallback callback = null;
	
    private Object target;
    private boolean handled = false;
    
    @Override
    public Object clone() {
        return copy();
    }
    
    public TaskEvent(String type) {
		super(type);
	}

    public Event copy() {
        TaskEvent e = new TaskEvent(getType());
        if (units != 0) {
            e.units = units;
        }

        if (totalUnits != 0) {
            e.totalUnits = totalUnits;
        }
        if (callback != null) {
            e.callback = callback;
        }

        return e;
    }
	
	public Task getTask() {
		return (Task)getTarget();
	}
	
	
	public void markHandled() {
		handled = true;
	}
	
	public boolean isHandled() {
		return handled;
	}

	@Override
	public void setTarget(Object value) {
		target = value;
	}

	@Override
	public Object getTarget() {
		// Falls back to the base class target when none was set here.
		if (target == null) {
			return super.getTarget();
		}
		return target;
	}
}
