/*
 * Runs a group of child tasks as a single task. Parallel adds go straight into the active pool.
 * Successive adds wait in a queue and enter the pool one at a time, only when the pool is empty.
 * Each pooled child gets listeners that sum its progress into this task, take the first non-null
 * child label, forward its errors through this task's error signal, and on finish drop it from the
 * pool and call validatePool. validatePool either promotes the next unfinished queued task or
 * calls done() once pool and queue are both empty. Pool and queue are meant to be touched only on
 * the creating thread, so listeners and add() hand their work over to that thread's controller.
 */
package rs.lib.task;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.util.Strings;
import rs.lib.util.Timer;
import rs.lib.thread.ThreadController2;
import rs.lib.time.TimerEvent;

public class CompositeTask extends Task {
	private static final boolean DEBUG_ASYNC_SWITCH = true;
	public static boolean DEBUG_ALL_SUCCESSIVE = false; //set true to prevent parallel start mode
	/**
	 * Children currently active, each with the active listeners attached; doFinish and doCancel
	 * swap in a fresh list, and doDispose sets it to null.
	 */
	private List<Task> myPool = new ArrayList<Task>();
	/**
	 * Successive tasks waiting for the pool to empty; validatePool takes them from the front.
	 */
	private List<Task> myQueue = new ArrayList<Task>();
	/**
	 * Per-child options keyed by task uin, created in addThreadSafe and removed when the child
	 * finishes or is removed; only the "skipError" key is read.
	 */
	private SparseArray<Map<String, String>> myTaskDataMap = new SparseArray<Map<String, String>>();
	
    private EventListener onChildStart = new EventListener() {
			
			@Override
			public void onEvent(Event event) {
				final Task task = ((TaskEvent)event).getTask();
				int pos = myPool.indexOf(task);
				if (pos == -1) {
					Log2.warning("Task started, but it does not belong to myPool");
				}
				
			}
	};
	
    private EventListener onChildProgress = new EventListener() {
		
			@Override
			public void onEvent(Event event) {
				// Updates are dropped only when debug logging is off and the thread controller is
				// already disposed; otherwise the recomputation is moved onto the task's thread.
				if (!Log2.debugEnabled) {
					if (myThreadController.isDisposed()) {
						// skip updates if advanced logging turned off
						return;
					}
				}
				
				myThreadController.runOnThread(new Runnable() {
						@Override
						public void run() {
							// After doDispose myPool is null, so updateProgress would fail if it
							// ran here.
							if (myIsDisposed) {
								Log2.warning("CompositeTask.onChildProgress(), task has been disposed already");
								return;
							}
							
							updateProgress();
						}
				});
			}
    };
	
    private EventListener onChildLabelChange = new EventListener() {
		
			@Override
			public void onEvent(Event event) {
				myThreadController.runOnThread(new Runnable() {
						@Override
						public void run() {
							updateLabel();
						}
				});
			}
    };
	
	
    private EventListener onChildError = new EventListener() {
		
			@Override
			public void onEvent(Event event) {
				final TaskEvent childEvent = (TaskEvent)event;
				final Task task = childEvent.getTask();
				
				// The child's error becomes this task's error and is re-dispatched on this task's
				// onErrorSignal; the wrapped callback clears myError on retry and then relays the
				// decision to the child's own callback.
				myError = task.getError();
				TaskEvent e = new TaskEvent("error");
				e.callback = new TaskEvent.ErrorCallback() {
						
						@Override
						public void onError(Exception exception, boolean retry) {
							if (retry) {
								myError = null;
							}
							childEvent.callback.onError(exception, retry);
						}
				};
				onErrorSignal.dispatch(e);
				// Marking the child event handled keeps Task.processError from finishing the child
				// while a listener above decides on retry.
				if (e.isHandled()) {
					childEvent.markHandled();
				}
			}
    };
	
    private EventListener onChildFinish = new EventListener() {
	
			@Override
			public void onEvent(Event event) {
				final Task task = ((TaskEvent)event).getTask();
				
				Runnable run = new Runnable() {
						
						@Override
						public void run() {
							// Listeners come off first, so this child sends no further events
							// whatever the outcome below.
							removeActiveTaskListeners(task);
							
							// A watcher also unlinks the finished child from its children list.
							if (myIsWatcher) {
								removeChild(task);
							}
							
							if (myIsDisposed) {
								Log2.warning("CompositeTask.onChildFinish(), task has been disposed already");
								return;
							}
							
							int uin = task.getUin();
							Map<String, String> taskData = myTaskDataMap.get(uin);
							myTaskDataMap.remove(uin);
							
							// A child missing from the pool is expected only after cancellation,
							// because doCancel swaps the pool for an empty list.
							int pos = myPool.indexOf(task);
							if (pos == -1) {
								if (myIsCancelled) {
									// task is cancelled, child notifications are expected.
									return;
								}
								Log2.warning("CompositeTask.onChildFinish(), task not found in pool, task.name=" + task.getName() + ", this.name=" + getName() + ", this.cancelled=" + myIsCancelled + ", this.disposed=" + myIsDisposed);
								return;
							}
							
							myPool.remove(pos);
							// Counts children finished since the last start; doStart resets it to
							// 0.
							myFinishedTaskCount += 1;
							
							if (myIsCancelled) {
							// task is cancelled, child notifications are expected. No need to continue
								return;
							}
							
							// A child error fails the whole group unless the child was added with
							// skipError; otherwise validatePool may promote the next queued task
							// or call done().
							if ((task.getError() != null) && !taskData.containsKey("skipError")) {
								errorFinish(task.getError());
							} else {
								validatePool();
							}
						}
				};
				
				// Events from another thread are posted to this task's thread; if that controller
				// is already disposed, this task is cancelled directly instead.
				if (myThread != Thread.currentThread()) {
					if (myThreadController.isDisposed()) {
						cancel();
						return;					
					}
					myThreadController.post(run);
					return;
				}
				
				run.run();	
			}
    };
	
	
    private boolean myIsWatcher = false;
    private boolean myIsInitializing = false;
    private int myFinishedTaskCount = 0;
    private boolean myIsDebugChildTracking = false;
    private Timer myDebugChildTrackTimer;
    public EventDispatcher onNewTaskSignal = new EventDispatcher();

	/**
	 * Hook run by doStart while myIsInitializing is set, so children added here are pooled but not
	 * started by addToPool; processStartQueue starts them afterwards.
	 */
	protected void doInit(){};

	
	@Override
	protected void doDispose(){
		myPool.clear();
		myPool = null;
		myQueue.clear();
		myQueue = null;
		myTaskDataMap.clear();
		myTaskDataMap = null;
		
		super.doDispose();
	};
	
	@Override
	protected boolean doNeed(){
		// Still needed while any child is pooled or queued, even if myIsNeed is false.
		return myIsNeed || myPool.size() != 0 || myQueue.size() != 0;
	};
	

	/**
	 * Snapshot of the pool taken at start, which processStartQueue consumes one entry per timer
	 * tick.
	 */
	private List<Task> myStartQueue;
	
	@Override
	protected void doStart(){
		
		if (myIsDisposed) {
			throw new RuntimeException("Task is already disposed, this=" + this + ", name=" + myName + ", log...\n" + Log2.getLogText());
		}
		if (myPool == null) {
			throw new RuntimeException("Task is already disposed 2, this=" + this + ", name=" + myName);
		}
		
		myIsInitializing = true;
		doInit();
		myIsInitializing = false;
		
		// doInit may already have finished this task, for example through errorFinish.
		if (myIsFinished) {
			// check error in init
			return;
		}
		
		myFinishedTaskCount = 0;
		
		updateProgress();
		updateLabel();
		
		if (myIsFinished) {
			// check for error in updateProgress, updateLabel
			return;
		}
		
		// With no children the task completes inside start; because this is inside Task.start,
		// done() dispatches the start signal itself.
		if (myPool.size() == 0 && myQueue.size() == 0) {
			done();
			return;
		}
		
		// A copy, so children added or removed while the start chain runs do not change its order.
		myStartQueue = new ArrayList<Task>(myPool.size());
		for (int i = 0; i < myPool.size(); i++) {
			myStartQueue.add(i, myPool.get(i));
		}
		processStartQueue.run();
		
	}
	
	private Runnable processStartQueue = new Runnable() {
		
		@Override
		public void run() {
			if (myStartQueue.size() == 0) {
				return;
			}
			
			Task task = myStartQueue.remove(0);
			// Children already running or finished are skipped, and a watcher never starts its
			// children.
			boolean startPoolTask = !myIsWatcher && !task.isRunning() && !task.isFinished();
			if (startPoolTask) {
				startPoolTask(task);
			}
			
			// A child that fails while starting can finish this task synchronously through
			// onChildError and onChildFinish.
			if (myIsFinished) {
				// started task caused error
				return;
			}
			
			if (myStartQueue.size() == 0) {
				// Validate pool is important to handle cases. For example, if all the tasks are immediately cancelled.
				// We have to be in sync with myStartQueue size.
				validatePool();
				return;
			}
			
			if (myIsFinished) {
				return;
			}
			
			// The next child starts on the task's own thread, where its pool is kept.
			ThreadController2 tc = getThreadController();
			if (tc == null) {
				// app is dead
				return;
			}
			// A zero-delay timer event starts the next child on a later tick instead of recursing,
			// and a cancelled event stops the chain. Example: with pool [A, B, C], A starts here
			// inside doStart, and B and C start on two later events.
			tc.getTimerQueue().addEvent(new TimerEvent(0) {
				@Override
				public void run(boolean cancelled) {
					if (!cancelled) processStartQueue.run();
				}
			});

		}
	};
	
	@Override
	protected void doFinish(TaskEvent event){
		// The wrong-thread warning is suppressed once the controller is disposed.
		if (myThread != Thread.currentThread()) {
			if (!myThreadController.isDisposed()) {
				Log2.warning("CompositeTask.doFinish(), wrong thread, current=" + Thread.currentThread() + ", myThread="+myThread + ", this=" + this + ", name=" + getName());
			}
		}
		// On error or cancel, the remaining children are detached before being cancelled, so their
		// finish events never reach onChildFinish. A successful finish with children still pooled
		// is only logged. In both cases a non-empty pool also discards the queue.
		if (myPool.size() != 0) {
			if (myError != null || isCancelled()) {
				List<Task> list = myPool;
				myPool = new ArrayList<Task>();
				for (Task task : list) {
					removeActiveTaskListeners(task);
					task.cancel();
				}
			} else {
				Log2.severe("CompositeTask.doFinish(), successfull finishing with running tasks");
			}
			if (myPool.size() != 0) {
				Log2.severe("CompositeTask.myPool.size() is not empty");
			}

			myQueue = new ArrayList<Task>();				

		}
		
		// With the pool emptied this reports progress(0, 0).
		updateProgress();
	};

	
	@Override
	protected void doCancel(){
		// Same detach-then-cancel order as doFinish; the queue is discarded whether or not the
		// pool was empty.
		if (myPool.size() != 0) {
			List<Task> list = myPool;
			myPool = new ArrayList<Task>();
			for (Task task : list) {
				removeActiveTaskListeners(task);
				task.cancel();
			}
		}
		
		myQueue = new ArrayList<Task>();
	};
	
	
	/**
	 * Add task to task group
	 * @param	task
	 */
	
	public void add(Task task) {
		// Defaults to no skipError and PARALLEL mode.
		add(task, false);
	}
	
	public void add(final Task task, final boolean skipError) {
		add(task, skipError, PARALLEL);
	}
	
    public void add(final Task task, final boolean skipError, final String mode) {
		// The actual add runs on the task's thread and is silently dropped if the task was
		// disposed before then.
		myThreadController.runOnThread(new Runnable() {
			@Override
			public void run() {
				if (myIsDisposed) {
					return;
				}
				
				addThreadSafe(task, skipError, mode);
			}
        });
    }
    
    private void addThreadSafe(Task task, boolean skipError, String mode) {
    	if (DEBUG_ALL_SUCCESSIVE) {
    		mode = SUCCESSIVE;
    	}
    	
		if (task == null) {
			Log2.warning("CompositeTask.add(), task missing, task");
			return;
		} else {
			if (task.isFinished()) {
				return;
			}
		}
		
		// A null mode means SUCCESSIVE. Modes are compared by reference, so only the SUCCESSIVE
		// and PARALLEL constants themselves pass this check.
		if (mode == null) {
			mode = SUCCESSIVE;
		}
		if (mode != SUCCESSIVE && mode != PARALLEL) {
			Log2.severe("CompositeTask.add(), unexpected mode: \"" + mode + "\", task is not added.");
			return;
		}
		addChild(task);
		
		Map<String, String> taskData = new HashMap<String, String>();
		if (skipError) {
			taskData.put("skipError", "skipError");
		}
		myTaskDataMap.put(task.getUin(), taskData);
		
		// A successive, non-running task is pooled only if the pool is empty; otherwise it is
		// queued. Parallel or already running tasks are pooled directly. Example: adding A, B, C
		// successively to an empty group pools A and queues B and C, and B enters the pool when A
		// finishes.
		if (!task.isRunning() && !PARALLEL.equals(mode)) {
			if (mode == SUCCESSIVE) {
				if (myPool.size() == 0) {
					addToPool(task);
				} else {
					myQueue.add(task);
				}
			}
		} else {
			if (myPool.indexOf(task) != -1) {
				Log2.severe("CompositeTask.add(), task is added to the pool for the second time, task=" + task + ", this=" + this);
			}
			addToPool(task);
		}
		
		updateProgress();
		updateLabel();
		
		// A stopped watcher starts itself as soon as something is added.
		if (myIsWatcher && !myIsRunning) {
			start();
		}
		
		// If the pool is still empty here, for example because addToPool skipped a finished task,
		// this promotes a queued task or finishes the group.
		validatePool();
	}
	
	
	/**
	 * Remove task from task group
	 * @param	task
	 */
	public void remove(Task task){
		// Disposed groups throw here. Listeners are removed only if the task was actually pooled,
		// and the checks after that log any second copy left behind by a duplicate add.
		if (myIsDisposed) {
			throw new RuntimeException("the task is disposed, task=" + this);
		}
        
        removeChild(task);
		myTaskDataMap.remove(task.getUin());
		if (myPool.remove(task)) {
			removeActiveTaskListeners(task);
		}
		myQueue.remove(task);
		
		boolean poolHasIt = myPool.contains(task);
		if (poolHasIt) {
			Log2.severe("Pool contains task, this=" + this + ", task=" + task);
		}
		
		boolean queueHasIt = myQueue.contains(task);
		if (queueHasIt) {
			Log2.severe("Queue contains task, this=" + this + ", task=" + task);
		}
	}
	
    
	
	private void addToPool(Task task) {
		if (myIsDebugChildTracking) {
			Log2.log("addToPool(), task=" + task + ", this=" + this);
		}
		
		// Finished tasks never enter the pool, so every pooled child can still send a finish
		// event.
		if (task.isFinished()) {
			Log2.warning("task is finished: " + task + ", skipped");
			return;
		}
		
		if (myThread != Thread.currentThread()) {
			Log2.severe("CompositeTask.addToPool(), wrong thread, current=" + Thread.currentThread() + ", myThread="+myThread + ", this=" + this);
		}
		
		
		myPool.add(task);
		
		// Listeners are attached before the start, so events a child raises synchronously during
		// start already reach this group.
		addActiveTaskListeners(task);
		// Children start here only while the group runs, is not a watcher and is not inside
		// doInit; the others are started later by processStartQueue.
		boolean startPoolTask = myIsRunning && !myIsWatcher && !task.isRunning() && !myIsInitializing;
		
		if (startPoolTask) {
			startPoolTask(task);
		}
		
		updateProgress();
		
	}
	
	private void startPoolTask(Task task) {
		task.start();
		// A child that finished during its own start is not announced on onNewTaskSignal.
		if (!task.isRunning()) {
			return;
		}
		
		NewTaskEvent e = new NewTaskEvent(task);
		onNewTaskSignal.dispatch(e);
	}
	
	
	/**
	 * Sums units and totals over pooled children, skipping any with a total of 0. Example:
	 * children at 3/10, 5/20 and 0/0 give progress(8, 30). An empty pool reports 0/0.
	 */
	private void updateProgress() {
		if (myPool.size() == 0) {
			progress(0, 0);
			return;
		}
		
		int units = 0;
		int totalUnits = 0;
		
		for (Task task : myPool) {
			if (Float.isNaN(task.getUnits()) || task.getTotalUnits() == 0) {
				continue;
			}
			
			units += task.getUnits();
			totalUnits += task.getTotalUnits();
		}
		
		progress(units, totalUnits);
	}
	
	
	/**
	 * Takes the first non-null label in pool order; if every child label is null, the current
	 * label is left unchanged.
	 */
	private void updateLabel() {
		if (myPool.size() == 0) {
			setLabel(null);
			return;
		}
		
		String label;
		for (Task task : myPool) {
			label = task.getLabel();
			if (label != null) {
				setLabel(label);
				return;
			}
		}
	}
	
	
	private void validatePool() {
		if (myThread != Thread.currentThread()) {
			Log2.severe("CompositeTask.validatePool(), wrong thread, current=" + Thread.currentThread() + ", myThread="+myThread + ", this=" + this);
		}
		
		if (myPool == null) {
			throw new RuntimeException("myPool is null, this=" + this);
		}
		
		// Acts only on an empty pool. Finished queued tasks are dropped through remove() until an
		// unfinished one is found.
		if (myPool.size() == 0) {
			Task task = null;

			while (myQueue.size() != 0) {
				task = myQueue.remove(0);
				if (task.isFinished()) {
					remove(task);
					task = null;
					continue;
				}
				break;
			}

			if (task == null) {
				// With nothing left to run, an already finished group is left alone; otherwise the
				// group completes.
				if (myIsFinished) {
					// this is possible situation. For example, composite task tries to load more
					// images if there are any. 
					// It can be called from update listener, but if one of the
					// tasks get an error, it stops.
					return;
				}
				done();
				return;
			}
			if (myPool.indexOf(task) != -1) {
				Log2.severe("CompositeTask, task is added to the pool for the second time");
			}

			addToPool(task);
		}
	}
	
	
	/**
	 * Must stay paired with removeActiveTaskListeners, which detaches exactly these five
	 * listeners.
	 */
	private void addActiveTaskListeners(Task task){
		task.onStartSignal.add(onChildStart);
        task.onProgressSignal.add(onChildProgress);
        task.onLabelChangeSignal.add(onChildLabelChange);
        task.onErrorSignal.add(onChildError);
        task.onFinishSignal.add(onChildFinish);
	}

	
	private void removeActiveTaskListeners(Task task) {
		task.onStartSignal.remove(onChildStart);
        task.onProgressSignal.remove(onChildProgress);
        task.onLabelChangeSignal.remove(onChildLabelChange);
        task.onErrorSignal.remove(onChildError);
        task.onFinishSignal.remove(onChildFinish);
	}
	
	
	/*
	 * Watcher is a variant of a task, which automatically finishes when it has no children
	 * AFTER the start was called.
	 * 
	 * A watcher is started when a task is added to it and it is not running.
	 */
	public void setWatcher (boolean value) {
		myIsWatcher = value;
	}
	
	
	public void setDebugChildTracking(boolean value) {
		if (myIsDebugChildTracking == value) {
			return;
		}
		
		myIsDebugChildTracking = value;
		
		// The timer is created the first time the flag changes, and tickChildTracking logs the
		// pool on each 2000 ms tick.
		if (myDebugChildTrackTimer == null) {
			myDebugChildTrackTimer = new Timer(2000L);
			myDebugChildTrackTimer.onTick.add(tickChildTracking);
			myDebugChildTrackTimer.start();
		}
	}
	
    private EventListener tickChildTracking = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			Log2.log("CompositeTask: " + CompositeTask.this + ", pool...");
			for (Task t : myPool) {
				Log2.log("child=" + t + ", finished=" + t.isFinished());
			}
		}
	};
	
	@Override
	public String toString(){
		String s = "CompositeTask, name=" + myName;
		// A null pool means doDispose has run.
		if (myPool == null) {
			s += ", disposed";
		} else if (myPool.size() == 0) {
			s += ", no children";
		} else {
			for (Task task : myPool) {
				s += Strings.format("\nchild=" + task.toString() + ", running=" + task.isRunning());
			}
		}
		
		return s;
	}
	
}
