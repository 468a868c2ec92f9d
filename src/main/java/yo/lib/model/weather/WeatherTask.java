/*
 * Fulfils one WeatherRequest, using the cache where it is still fresh. If another task with the
 * same location, request and provider is already registered, this task joins it and mirrors its
 * progress and outcome. Otherwise it registers with WeatherManager and takes the cache entity from
 * memory, or reads it from the database in a background DatabaseTask. It then finishes at once
 * when the entity is fresh, fails when offline, or runs a WeatherLoadTask whose result is written
 * back to the cache. On finish, only registered tasks are removed from the manager.
 */
package yo.lib.model.weather;

import rs.lib.AndroidHost;
import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.task.DatabaseTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;

import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;

public class WeatherTask extends Task {
    private static final long DEFAULT_TIMEOUT = 5000L;
    private WeatherLoadTask myLoadTask;
    private WeatherRequest myRequest;
    private WeatherCacheEntity myCacheEntity;
    /**
     * The running task this one joined; it is cleared once that task finishes or this one is
     * cancelled.
     */
    private WeatherTask myPendingTask;
    /**
     * Stays true after myPendingTask is cleared, so doFinish still knows this task was never
     * registered with the manager.
     */
    private boolean myIsPendingTask;
    private EventListener onWeatherLoadProgress = new EventListener() {
        public void onEvent(Event event) {
            if (!myIsCancelled) {
                TaskEvent e = (TaskEvent) event;
                progress(e.units, e.totalUnits);
            }
        }
    };
    /**
     * Detaches from the load task, then writes its result to the cache even when it failed or this
     * task was cancelled; an error finishes with that error, and success calls done() only if this
     * task was not cancelled.
     */
    private EventListener onWeatherLoadFinish = new EventListener() {
        public void onEvent(Event event) {
            WeatherTask.this.log("onEvent: finish");
            if (myLoadTask != null) {
                myLoadTask.onProgressSignal.remove(onWeatherLoadProgress);
                myLoadTask.onFinishSignal.remove(onWeatherLoadFinish);
            }

            WeatherManager.geti().getCache().update(myLoadTask);
            RsError error = myLoadTask.getError();
            if (error != null) {
                errorFinish(error);
            } else {
                if (!myIsCancelled) {
                    done();
                }
            }
        }
    };
    private EventListener onPendingLoadProgress = new EventListener() {
        public void onEvent(Event event) {
            TaskEvent e = (TaskEvent) event;
            progress(e.units, e.totalUnits);
        }
    };
    /**
     * Clears the reference before finishing, so doFinish does not try to detach again; if the
     * joined task was cancelled, this one cancels itself only while it is still running.
     */
    private EventListener onPendingLoadFinish = new EventListener() {
        public void onEvent(Event event) {
            myPendingTask.onProgressSignal.remove(onPendingLoadProgress);
            myPendingTask.onFinishSignal.remove(onPendingLoadFinish);
            Task t = myPendingTask;
            myPendingTask = null;
            if (t.isCancelled()) {
                if (myIsRunning) {
                    cancel();
                }

            } else {
                if (t.getError() != null) {
                    errorFinish(t.getError());
                } else {
                    done();
                }

            }
        }
    };
    public boolean manual = false;

    public WeatherTask(WeatherRequest request) {
        // Runs on the thread that AndroidHost's threadController hands out, not necessarily the
        // caller's thread.
        this.setThread(AndroidHost.geti().threadController.getThread());
        this.myName = "WeatherTask, request=" + request.requestId;
        this.myLabel = RsLocale.translate("Updating weather");
        this.myRequest = request;
    }

    /**
     * Returns true when the local cache is bypassed, when no entity is in memory, or when the
     * entity in memory has expired.
     */
    protected boolean doNeed() {
        if (this.myRequest.ignoreLocalCache) {
            return true;
        } else {
            WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(this.myRequest.locationId, this.myRequest.requestId, this.myRequest.providerId, false);
            return entity == null ? true : entity.isExpired();
        }
    }

    protected void doStart() {
        this.log("doStart: %s", this.myRequest);
        this.myIsPendingTask = false;
        WeatherTask task = WeatherManager.geti().findWeatherTask(this.myRequest.locationId, this.myRequest.requestId, this.myRequest.providerId);
        if (task != null) {
            this.myIsPendingTask = true;
            this.myPendingTask = task;
            this.myPendingTask.onProgressSignal.add(this.onPendingLoadProgress);
            this.myPendingTask.onFinishSignal.add(this.onPendingLoadFinish);
        } else {
            // Registers before the cache lookup, so identical tasks started while the database
            // read runs will find and join this one.
            WeatherManager.geti().onWeatherTaskLaunch(this);
            WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(this.myRequest.locationId, this.myRequest.requestId, this.myRequest.providerId, false);
            if (entity != null) {
                this.onCacheEntityReady(entity);
            } else {
                (new DatabaseTask() {
                    protected void doRun() {
                        WeatherTask.this.loadEntity();
                    }

                    protected void doFinish(TaskEvent e) {
                        WeatherTask.this.onEntityTaskFinish();
                    }
                }).start();
            }
        }
    }

    private void loadEntity() {
        long start = System.currentTimeMillis();
        // Null request and provider ids become "" for the database lookup, while the memory cache
        // is queried with the raw values.
        String requestId = this.myRequest.requestId == null ? "" : this.myRequest.requestId;
        String providerId = this.myRequest.providerId == null ? "" : this.myRequest.providerId;
        this.myCacheEntity = WeatherDatabaseHolder.geti().getEntity(this.myRequest.locationId, requestId, providerId);
        this.log("loadEntity: node found %b finished in %d ms", this.myCacheEntity != null, System.currentTimeMillis() - start);
    }

    private void onEntityTaskFinish() {
        // If the task was cancelled during the database read, the result is neither cached nor
        // used.
        if (!this.myIsCancelled) {
            if (this.myCacheEntity == null) {
                // When the database has no row, an empty entity is created and cached, then
                // treated like any loaded entity.
                this.myCacheEntity = new WeatherCacheEntity(this.myRequest.locationId, this.myRequest.requestId, this.myRequest.providerId);
            }

            WeatherManager.geti().getCache().putEntity(this.myCacheEntity);
            this.onCacheEntityReady(this.myCacheEntity);
            this.myCacheEntity = null;
        }
    }

    private void onCacheEntityReady(WeatherCacheEntity entity) {
        // A fresh entity ends the task unless the local cache is bypassed; otherwise the task
        // fails with "noConnection" when offline, even if a stale entity exists, and loads
        // otherwise.
        if (entity != null && !entity.isExpired() && !this.myRequest.ignoreLocalCache) {
            this.done();
        } else if (!AndroidHost.geti().isConnected()) {
            this.errorFinish(new RsError("noConnection", "No connection"));
        } else {
            this.loadWeather();
        }
    }

    private void loadWeather() {
        this.log("loadWeather:");
        WeatherLoadTask task = new WeatherLoadTask(this.myRequest);
        task.setName("WeatherLoadTask from WeatherTask, requestId=" + this.myRequest.requestId);
        this.myLoadTask = task;
        this.myLoadTask.onProgressSignal.add(this.onWeatherLoadProgress);
        this.myLoadTask.onFinishSignal.add(this.onWeatherLoadFinish);
        this.myLoadTask.start();
    }

    protected void doFinish(TaskEvent e) {
        this.log("doFinish");
        // Joined tasks never called onWeatherTaskLaunch, so removing them would log "index not
        // found" and report a finish for a task the manager never tracked.
        if (!this.myIsPendingTask) {
            WeatherManager.geti().handleWeatherTaskFinish(e);
        }

        // Cancellation propagates to the download. A joined task is only detached, so it keeps
        // running for its own owner and any other waiters.
        if (this.myIsCancelled) {
            if (this.myPendingTask != null) {
                this.myPendingTask.onProgressSignal.remove(this.onPendingLoadProgress);
                this.myPendingTask.onFinishSignal.remove(this.onPendingLoadFinish);
                this.myPendingTask = null;
            }

            if (this.myLoadTask != null) {
                this.myLoadTask.cancel();
            }

        }
    }

    public WeatherRequest getRequest() {
        return this.myRequest;
    }

    public WeatherLoadTask getLoadTask() {
        return this.myLoadTask;
    }

    public String toString() {
        return "[WeatherTask] " + this.myRequest.toString() + ", uin=" + this.getUin();
    }

    public void setTimeoutMs(long timeoutMs) {
    }
}
