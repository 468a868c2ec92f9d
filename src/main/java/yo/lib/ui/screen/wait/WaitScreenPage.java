/*
 * Serves as the base for pages hosted by WaitScreen, holding a back-reference to the screen, an
 * attach flag and a complete flag that starts true and fires onCompleteChange only on change.
 * attach, detach and onTaskChange call the empty doAttach, doDetach and doTaskChange hooks that
 * subclasses override.
 */
package yo.lib.ui.screen.wait;

import rs.lib.ui2.Box;
import rs.lib.event.EventDispatcher;
import rs.lib.task.Task;

public class WaitScreenPage extends Box {
	private boolean myIsComplete = true;
	protected boolean myIsAttached = false;
	protected WaitScreen myScreen;
	public EventDispatcher onCompleteChange;

	public WaitScreenPage(WaitScreen screen) {
		myScreen = screen;
		onCompleteChange = new EventDispatcher();
	}

	public final void attach() {
		// The flag is set after doAttach, so isAttached is still false inside the hook; attach
		// itself does not guard against repeats.
		doAttach();
		myIsAttached = true;
	}

	public final void detach() {
		// Detaching twice does nothing; the flag is cleared before doDetach runs.
		if (!myIsAttached) return;
		myIsAttached = false;
		doDetach();
	}

	public void onTaskChange (Task newTask, Task oldTask) {
		doTaskChange(newTask, oldTask);
	}

	public boolean isAttached () {
		return myIsAttached;
	}

	public void setComplete(boolean isComplete) {
		if (myIsComplete == isComplete) return;
		myIsComplete = isComplete;
		onCompleteChange.dispatch(null);
	}

	public boolean isComplete() {
		return myIsComplete;
	}

	public void setBackground(int color) {

	}


	protected void doAttach() {

	}

	protected void doDetach() {

	}

	protected void doTaskChange(Task newTask, Task oldTask) {
	}
}
