/*
 * Base lifecycle for asynchronous tasks. start() resets error and cancel state, asks getNeed, runs
 * the doStart hook and dispatches a start event unless the task has already finished; a task that
 * is not needed finishes straight away. done(), cancel() and errorFinish() all end in finish(),
 * which marks the task finished, runs doFinish, onFinishCallback and then the finish signal.
 * Errors can be offered for retry through the error signal and a callback. Each task records its
 * creating thread and that thread's controller, an id, and parent/child links; a dispose requested
 * during start runs after start returns.
 */
package rs.lib.task;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.thread.ImageCache;
import rs.lib.thread.ThreadController2;

public class Task {
	public static final String SUCCESSIVE = "successive";
	public static final String PARALLEL = "parallel";
	
	/**
	 * Each constructor takes the next value, so uins count up from 0 in creation order.
	 */
	private static int ourUin = 0;
	
	
	/**
	 * Disposing from inside start is deferred until start() returns.
	 */
	public final void dispose() {
		if (myIsInsideStart) {
			myIsDisposePending = true;
		} else {
			disposeImpl();
		}
	}

	private void disposeImpl() {
	

		// A second dispose throws only while debug logging is enabled.
		if (myIsDisposed && Log2.debugEnabled) {
			throw new RuntimeException("task is already disposed, this=" + this);
		}
		
		myIsDisposed = true;
		doDispose();
		myChildren.clear();
		myChildren = null;
		myParent = null;
	}
	
	protected void doDispose() {
		
	}
	
	protected boolean doNeed() {
		return true;
		
	}


	protected void doStart() {
		Log2.severe("Task.start() not implemented.");
	}
	
	protected void doFinish(TaskEvent e) {
	}
	
	public void errorFinish(RsError error) {
		this.myError = error;
		processError(error);
	}
	
	public FinishCallback onFinishCallback;
	protected String myName;
	protected String myLabel;
	private Task myParent;
	
	protected RsError myError;
	private long myStartMs;
	
	private TaskEvent.ErrorCallback myErrorCallBack = new TaskEvent.ErrorCallback() {
		
		// Retry clears the error and marks the task running again, then calls doRetry without a
		// new start signal; declining finishes the task.
		@Override
		public void onError(Exception exception, boolean retry) {
			if (retry) {
				myError = null;
				myIsRunning = true;
				myIsFinished = false;
				doRetry();
			} else {
				finish();
			}
		}
	};
	
	protected void processError(Exception error) {
		// Without userCanRetryAfterError an error finishes the task at once. Otherwise the task
		// finishes only if no listener handles the error; if one does, the task keeps running
		// until that listener calls the callback.
		if (!this.userCanRetryAfterError) {
			finish();
			return;
		}
		
		TaskEvent e = new TaskEvent("error");
		e.setTarget(this);
		e.callback = myErrorCallBack;
		onErrorSignal.dispatch(e);
		if (!e.isHandled()) {
			finish();
		}
	}
	
	protected void doRetry() {
		
	}


	public boolean userCanRetryAfterError = false;
	public boolean userCanCancel = false;
	public boolean progressable = true;
	protected boolean myIsRunning = false;
	protected boolean myIsCancelled = false;
	protected boolean myIsFinished = false;
	
	/**
	 * The need value captured at start, which getNeed keeps returning while running.
	 */
	protected boolean myIsNeed = true;
	private boolean myIsDisposePending = false;
	protected boolean myIsDisposed = false;
    public EventDispatcher onErrorSignal = new EventDispatcher();
	public EventDispatcher onStartSignal = new EventDispatcher();
	public EventDispatcher onProgressSignal = new EventDispatcher();
	public EventDispatcher onLabelChangeSignal = new EventDispatcher();
	public EventDispatcher onFinishSignal = new EventDispatcher();


	protected int myUnits = 0;
	protected int myTotalUnits = 0;
	private boolean myIsInsideStart = false;
	// thread on which the task was created
	protected Thread myThread;
	protected ThreadController2 myThreadController;

	protected static final String LOG_TAG = "Task";
	
	protected int myUin;
	private List<Task> myChildren;
	
	public Task(){
		myThread = Thread.currentThread();
		myThreadController = ImageCache.getThreadController(myThread);
		
		myUin = ourUin++;
		myChildren = new ArrayList<Task>();
	}
	
	protected void log(String message, Object... args) {
	}
	
	public void setName(String value) {
		myName = value;
	}

	public String getName() {
		// The default name is the class name, or the enclosing class name for nested and anonymous
		// classes, cut after the first "::" when present.
		if (myName == null) {
			String name = getClass().getName();
			
			Class<?> enc = getClass().getEnclosingClass();
			if (enc != null) {
				name = enc.getName();
			}
			
			int r = name.indexOf("::");
			if (r != -1) {
				r += 2;
				name = name.substring(r);
			}
			
			return name;
		}
		
		return myName;
	}

	public void setLabel(String value) {
		// Labels are compared by reference, so an equal but distinct string still dispatches a
		// change.
		if (myLabel == value) {
			return;
		}
		myLabel = value;
		
		TaskEvent e = new TaskEvent("labelChange");
		e.setTarget(this);
		onLabelChangeSignal.dispatch(e);
	}

	public String getLabel() {
		return myLabel;
	}
	
	public int getUin(){
		return myUin;
	}
	
	public boolean getNeed(){
		if (myIsRunning) {
			// always return what was returned on start
			return myIsNeed;
		}
		return doNeed();
	}

	public boolean isStarted(){
		return myIsRunning || myIsFinished;
	}

	public boolean isRunning(){
		return myIsRunning;
	}

	public boolean isFinished(){
		return myIsFinished;
	}

	public boolean isCancelled() {
		return myIsCancelled;
	}

	public boolean isSuccess() {
		return isFinished() && getError() == null && !isCancelled();
	}

	public void start() {
		// Wrong-thread starts are only logged, and TaskWrapper is exempt.
		if (myThread != Thread .currentThread() && !(this instanceof TaskWrapper)) {
			Log2.severe("Task.start(), wrong thread, current=" + Thread.currentThread() + ", myThread="+myThread + ", this=" + this);
		}
		
		if (Log2.traceEnabled) {
			Log2.log("Task.start(), " + this);
		}
		
		myStartMs = System.currentTimeMillis();
		
		myError = null;
		myIsCancelled = false;
		
		if (myIsFinished) {
			myIsFinished = false;
		}
		
		// Evaluated before myIsRunning is set, so doNeed decides unless the task is still running
		// from an earlier start.
		myIsNeed = getNeed();
	    
	    myIsRunning = true;
		myIsInsideStart = true;
		
		if (myIsNeed) {
			doStart();
		}
			    
	    if (myIsRunning) {
	    	// can be finished:
	    	// - on doStart()
	    	// - on updateProgress(); updateLabel(); validatePool
	    	TaskEvent e = new TaskEvent("start");
	    	e.setTarget(this);
	    	onStartSignal.dispatch(e);
	    }
	    
	    myIsInsideStart = false;
	    
	    // A task that is not needed finishes right after the start signal, without doStart and, in
	    // finish, without doFinish.
	    if (!myIsNeed) {
	        finish();
	    }
	    
	    if (myIsDisposePending) {
	    	disposeImpl();
	    }
	}


	
	protected void doProgress(float units, float totalUnits) {
		
	}

	
	public void progress(int units, int totalUnits) {
		myUnits = units;
		myTotalUnits = totalUnits;
		doProgress(myUnits, myTotalUnits);
		TaskEvent e = new TaskEvent("progress");
		e.setTarget(this);
		e.units = units;
		e.totalUnits = totalUnits;
		onProgressSignal.dispatch(e);
	}

	protected void doCancel(){
		
	}
	
	/**
	 * Cancel task if it has not been finished yet.
	 **/
	public void cancel() {
		if (myThread != Thread .currentThread()) {
			if (!getThreadController().isDisposed()) {
				Log2.warning("Task.cancel(), wrong thread, current=" + Thread.currentThread() + ", myThread="+myThread + ", this=" + this);
			}
		}
		
		// Cancelling a task that is not running does nothing; otherwise the cancelled flag is set
		// before doCancel and finish run.
		if (!myIsRunning) {
			// trying to cancel task which is not running
			return;
		}
		myIsCancelled = true;
		doCancel();
		finish();
	}
	
	
	/**
	 * Finish the task
	 **/
	public void done() {
	    if (myIsFinished) {
			Log2.warning("Task.done() skipped because of myIsFinished==true, task=" + this);
			return;
	    }
		// finish() clears myIsRunning, so start() would skip its own start event; dispatching it
		// here keeps the start/finish pairing.
		if (myIsInsideStart) {
			// hack: done can be called BEFORE start is finished
			TaskEvent e = new TaskEvent("start");
			e.setTarget(this);
			onStartSignal.dispatch(e);			
		}
		if (isCancelled()) {
			Log2.warning("Task.done(), unexpected call, the task is already cancelled, task: " + toString());
		}
		finish();
	}


	protected void finish(){
		if (myIsFinished) {
			Log2.warning("Task.finish(), already finished, name=" + getName());
			return;
		}
		// The flag is set before the running check, so finishing a never-started task marks it
		// finished without dispatching anything.
		myIsFinished = true;
		
		if (!myIsRunning) {
			Log2.warning("Task.finish(), Task has not been started or started for the second time, name=" + getName());
			return;
		}
		
		myIsRunning = false;
		TaskEvent e = new TaskEvent("finish");
		e.setTarget(this);
		// The finish event carries the retry callback, so finish listeners can restart the task.
		e.callback = myErrorCallBack;
		
		if (myIsNeed) {
  			doFinish(e);
		}
		
		if (Log2.traceEnabled) {
			Log2.log("Task.finish() " + this + ", time=" + (System.currentTimeMillis() - getStartMs()));
		}
		
		// The callback runs before the finish signal is dispatched.
		if (onFinishCallback != null) {
			onFinishCallback.onFinish(e);
		}
		this.onFinishSignal.dispatch(e);
	}
	
	
	public RsError getError(){
		return myError;
	}
	
	public void addChild(Task task) {
		if (myChildren == null) {
			throw new RuntimeException("myChildren is null, this=" + this + ", name=" + getName());
		}
		
		myChildren.add(task);
		// Only sets the new parent; the task is not removed from a previous parent's list.
		task.myParent = this;
		
	}
	
	public void removeChild(Task task) {
		if (task == null) {
			return;
		}
		
		// A missing child is logged, but its parent link is cleared anyway.
		if (!myChildren.remove(task)) {
			Log2.warning("child not found, parent=" + this + ", child=" + task);
		}
		task.myParent = null;
	}
	
	@Override
	public String toString(){
		String s = getName();
		if (s == null) {
			s = LOG_TAG;
		}
		return s;
	}
	
	public Task getParent() {
		return myParent;
	}
	
	public List<Task> getChildren() {
		return myChildren;
	}
	
	public int getUnits() {
		return myUnits;
	}
	
	public int getTotalUnits() {
		return myTotalUnits;
	}
	
	
	public long getStartMs() {
		return myStartMs;
	}
	
	protected void setThread(Thread thread) {
		myThread = thread;
		// Changing the thread also rebinds the controller used to post work back.
		myThreadController = ImageCache.getThreadController(myThread);
	}
	
	public ThreadController2 getThreadController() {
		return myThreadController;
	}
    
    
    public interface FinishCallback {
		void onFinish (TaskEvent event);
    }
    
    
    public static void onTaskFinish(Task task, final Runnable callback) {
        // Runs the callback immediately if the task has already finished; otherwise it runs once
        // on the next finish event, and the listener removes itself.
        if (task.isFinished()) {
            callback.run();
            return;
        }
        EventListener listener = new EventListener() {
            
            @Override
            public void onEvent(Event event) {
                TaskEvent e = (TaskEvent)event;
                e.getTask().onFinishSignal.remove(this);
                callback.run();
            }
        };
        task.onFinishSignal.add(listener);

    }
}
