/*
 * Runs JobScheduler jobs that refresh weather for the location id and request id stored in extras
 * written by JobsController. onStartJob first checks the extras; when they are empty, unreadable
 * or lack locationId, it asks JobsController to rebuild its periodic jobs and ends the run. A null
 * requestId or an unresolvable location throws instead, and a run also ends without work when that
 * weather is already loading or its cache has not expired. Otherwise it records a JobItem, starts
 * a background WeatherTask and returns true. The task's finish listener calls finishJob, while
 * onStopJob removes the item and cancels the task so the listener skips jobFinished.
 */
package yo.host.job;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;
import androidx.annotation.MainThread;

import java.util.HashMap;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.TaskEvent;
import rs.lib.util.ObjectUtils;

import yo.host.Host;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;

@TargetApi(21)
public class WeatherJobService extends JobService {
    /**
     * Maps each job id to the parameters and weather task of a run in progress; an entry is added
     * only when a task is actually started.
     */
    private HashMap<Integer, JobItem> jobItems = new HashMap<>();

    @MainThread
    @Override
    public boolean onStartJob(JobParameters params) {
        final int jobId = params.getJobId();
        Log2.log("WeatherJobService.onStartJob(), jobId=" + jobId);

        PersistableBundle extras = params.getExtras();

        try {
            // An empty bundle and a NullPointerException while reading it lead to the same
            // recovery: rebuild the periodic jobs, then return false so the system treats the run
            // as done.
            if (extras.isEmpty()) {
                Log2.warning("Jobs.WeatherJobService.onStartJob(), extras empty", "skip and rescheduleJobs()");
                JobsController jobScheduler = Host.geti().getJobScheduler();
                jobScheduler.rescheduleJobs();
                return false;
            }
        } catch (NullPointerException e) {
            Log2.warning("Jobs.WeatherJobService.onStartJob(), NPE inside jobParams.getExtras()", "skip and rescheduleJobs()");
            JobsController jobScheduler = Host.geti().getJobScheduler();
            jobScheduler.rescheduleJobs();
            return false;
        }

        String locationId;
        String requestId;
        String clientItem;
        try {
            locationId = extras.getString("locationId");
            requestId = extras.getString("requestId");
            clientItem = extras.getString("clientItem");
        } catch (NullPointerException e) {
            Log2.warning("Jobs.WeatherJobService.onStartJob(), NPE inside extras.getString()",
                    "skip and rescheduleJobs(), jobId=" + jobId + ", log...\n" + Log2.getLogText() + "\ncaused by...\n" + ObjectUtils.stackTraceToString(e));
            JobsController jobScheduler = Host.geti().getJobScheduler();
            jobScheduler.rescheduleJobs();
            return false;
        }

        if (locationId == null) {
            Log2.warning("Jobs.WeatherJobService.onStartJob(), locationId=null", "skip and rescheduleJobs(), jobId=" + jobId + ", log...\n" + Log2.getLogText());
            JobsController jobScheduler = Host.geti().getJobScheduler();
            jobScheduler.rescheduleJobs();
            return false;
        }

        if (requestId == null) {
            throw new RuntimeException("requestId is null, locationId=" + locationId);
        }

        if (Host.geti().getModel().getLocationManager().resolveId(locationId) == null) {
            throw new RuntimeException("resolvedId is null, locationId=" + locationId);
        }
        final WeatherRequest request = Host.geti().getModel().getLocationManager().createWeatherRequest(locationId, requestId);
        Log2.log("WeatherJobService.onStartJob(), jobId=" + jobId + ", request=" + request);

        // Both skip checks return false before any JobItem exists, so no jobFinished call is owed
        // for this run.
        if (WeatherManager.geti().isLoading(locationId, requestId)) {
            Log2.log("WeatherJobService.onStartJob(), Weather update skipped because the weather is loading");
            return false;
        }

        // request.providerId selects which provider's cache entry is checked for expiry.
        if (!WeatherManager.geti().getCache().isExpired(locationId, requestId, request.providerId)) {
            Log2.log("WeatherJobService.onStartJob(), Weather update skipped because the weather is up to date");
            return false;
        }

        JobItem item = new JobItem();
        item.params = params;
        jobItems.put(jobId, item);

        request.background = true;
        request.clientItem = clientItem;
        final WeatherTask task = new WeatherTask(request);
        item.task = task;
        task.setName(task.getName() + ", from WeatherJobService");
        task.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                // The finished task is read from the TaskEvent rather than from the enclosing
                // variable.
                WeatherTask task = (WeatherTask)((TaskEvent)event).getTask();
                Log2.log("WeatherJobService.onWeatherTaskFinish(), jobId=" + jobId + ", request=" + task.getRequest());
                if (task.getError() != null) {
                    Log2.log("error=" + task.getError());
                }

                task.onFinishSignal.remove(this);

                if (task.isCancelled()) {
                    // do it through onStopJob(), don't schedule jobFinished()
                    return;
                }

                // A non-null error makes jobFinished ask the system to run the job again with
                // backoff; otherwise the run ends normally.
                boolean needsReschedule = task.getError() != null;
                finishJob(jobId, needsReschedule);
            }
        });
        Log2.log("WeatherJobService.onStartJob(), jobId=" + jobId + " before task.start()");
        task.start();

        // Work is happening asynchronously; needs to return true to indicate that more work is remaining.
        return true;
    }

    @MainThread
    @Override
    public boolean onStopJob(JobParameters jobParams) {
        Log2.log("WeatherJobService.onStopJob(), jobId=" + jobParams.getJobId());
        int jobId = jobParams.getJobId();
        JobItem item = jobItems.remove(jobId);

        // A missing item means no task is tracked for this id, so nothing is cancelled and only a
        // warning is logged.
        if (item != null) {
            if (item.task != null) {
                // This will result in calling onFinishSignal but jobFinished() will not be scheduled
                // because normally it is done via finishJob()
                item.task.cancel();
            }
        }
        else {
            Log2.warning("Jobs.WeatherJobService.onStopJob(), JobItem not found", "jobId=" + jobId + ", log...\n" + Log2.getLogText());
        }

        // Answers the question: "Should this job be retried?"
        return false;
    }

    /**
     * The item is removed before jobFinished, so a second call for the same id only produces a
     * warning.
     */
    private void finishJob(int jobId, boolean needsReschedule) {
        Log2.log("WeatherJobService.rsJobFinished(), jobId=" + jobId);

        JobItem item = jobItems.remove(jobId);
        if (item == null) {
            Log2.warning("Jobs.WeatherJobService.rsJobFinished, JobItem not found", "jobId=" + jobId + ", log...\n" + Log2.getLogText());
            return;
        }

        jobFinished(item.params, needsReschedule);
    }

    private static class JobItem {
        public JobParameters params;
        public WeatherTask task;
    }
}
