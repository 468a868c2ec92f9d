/*
 * Shows a wait screen while tasks added to the stage's task manager run, and signals when a
 * waiting period starts and ends. start() creates a composite watcher task bound to the screen and
 * subscribes to new-task events. Each new task is handed to showTask on the wait screen's thread,
 * which adds it to the watcher task and starts it, either at once after an instant fade-in or when
 * a normal fade-in completes. When the watcher task finishes, a fade-out is scheduled and a
 * successful fade-out fires finishSignal. The running flag pairs each startSignal with one
 * finishSignal, and start() must precede showTask.
 */
package yo.host.theme;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.graphics.Stage;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.thread.ImageCache;
import rs.lib.thread.ThreadController2;

import yo.host.Host;
import yo.lib.ui.screen.wait.WaitScreen;

public class WaitScreenController {
    private Stage stage;
    private WaitScreen waitScreen;
    private CompositeTask watcherTask;
    public EventDispatcher startSignal = new EventDispatcher();
    public EventDispatcher finishSignal = new EventDispatcher();
    public String name = "empty";
    /**
     * Set by the first showTask of a waiting period through notifyStarted and cleared only by a
     * successful fade-out through notifyFinished.
     */
    private boolean running = false;
    private EventListener finishListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            ThreadController2 threadController = ImageCache.getInstance().getThreadController();
            threadController.checkThread();
            // the fade-out is deferred by three steps
            threadController.invokeLater(new Runnable() {
                @Override
                public void run() {
                    threadController.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            threadController.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    // Both conditions are checked when the last deferred step
                                    // runs: stop() may have disposed the screen meanwhile, or a
                                    // new task may have joined the watcher task, and then the
                                    // screen stays up.
                                    if (waitScreen.isDisposed()) return;
                                    if (watcherTask.getChildren().size() != 0) return;
                                    waitScreen.fadeOut(fadeFinishCallback);
                                }
                            });
                        }
                    });
                }
            });
        }
    };
    private WaitScreen.FinishCallback fadeFinishCallback = new WaitScreen.FinishCallback() {
        @Override
        public void onFinish(boolean success) {
            // A failed fade-out leaves running true, so no finishSignal fires; the running check
            // also keeps notifyFinished from logging its warning.
            if (!success) return;
            if (!running) return;

            notifyFinished();
        }
    };
    private EventListener stageListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // Takes the task manager's last task at event time, on the assumption that it is the
            // task this event announced.
            final Task task = stage.getTaskManager().getLastTask();
            // show the newly added task on the wait screen
            waitScreen.getThreadController().queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (!task.isFinished()) {
                        showTask(task, true);
                    }
                }
            });
            task.onFinishSignal.add(new EventListener() {
                @Override
                public void onEvent(Event e) {
                    task.onFinishSignal.remove(this);
                }
            });
        }
    };

    public WaitScreenController(Stage stage) {
        this.stage = stage;
        WaitScreen screen = new WaitScreen();
        screen.fadeIntervalSec = 0.3f;
        screen.setLocationManager(Host.getInstance().getModel().getLocationManager());
        screen.setVisible(true);
        screen.invalidate();
        this.waitScreen = screen;
    }

    public void start() {
        // A fresh watcher task per start(), so tasks and the finish listener from an earlier
        // period are not carried over.
        watcherTask = new CompositeTask();
        watcherTask.setName("WatcherTask, " + name);
        watcherTask.setWatcher(true);
        watcherTask.onFinishSignal.add(finishListener);
        waitScreen.setTask(watcherTask);
        stage.getTaskManager().onNewTask.add(stageListener);
    }

    public void stop() {
        // The screen is disposed first, which also makes any pending deferred fade-out return
        // early.
        waitScreen.dispose();
        stage.getTaskManager().onNewTask.remove(stageListener);
        if (watcherTask != null) {
            watcherTask.onFinishSignal.remove(finishListener);
            watcherTask = null;
        }
    }

    public void showTask(final Task task, boolean instant) {
        // True before start() or after stop(); the task is then ignored and never started by this
        // controller.
        if (watcherTask == null) {
            Log2.error("myWatcherTask is null");
            return;
        }

        if (task.isFinished()) {
            return;
        }

        // The first unfinished task of a period fires startSignal before any fade-in begins.
        if (!running) {
            notifyStarted();
        }

        // Instant path: the task joins the watcher task at once, but its start is queued on the
        // wait screen's thread and skipped if it has finished or already started by then.
        if (instant) {
            waitScreen.instantFadeIn();
            watcherTask.add(task);
            waitScreen.getThreadController().queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (!task.isFinished() && !task.isRunning()) {
                        task.start();
                    }
                }
            });
        } else {
            // Deferred path: the task joins the watcher task and starts only when the fade-in
            // reports back; a task cancelled meanwhile is dropped, and one already running is left
            // alone.
            WaitScreen.FinishCallback callback = new WaitScreen.FinishCallback() {
                @Override
                public void onFinish(boolean success) {
                    if (task.isCancelled()) return;
                    if (!task.isRunning()) {
                        // An incomplete fade is only logged; the task is still added and started.
                        if (waitScreen.getAlpha() != 1) {
                            Log2.error("unexpected condition");
                        }
                        watcherTask.add(task);
                        task.start();
                    }
                }
            };
            waitScreen.fadeIn(callback);
        }
    }

    private void notifyStarted() {
        if (running) {
            Log2.warning("WaitScreenController.onStart(), already running, name=" + name);
            return;
        }
        running = true;
        startSignal.dispatch(null);
    }

    private void notifyFinished() {
        if (!running) {
            Log2.warning("WaitScreenController.onFinish(), not running, name=" + name);
            return;
        }
        running = false;

        finishSignal.dispatch(null);
    }

    public WaitScreen getWaitScreen() {
        return waitScreen;
    }

    public boolean isRunning() {
        return running;
    }
}
