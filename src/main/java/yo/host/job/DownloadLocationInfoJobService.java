/*
 * Runs a JobScheduler job that downloads server location info for the location id stored in the
 * job extras under resolvedId. onStartJob records a JobItem, starts an asynchronous
 * ServerLocationInfoLoadTask and returns true. Its finish listener calls finishJob, which removes
 * the item and calls jobFinished, asking for a retry when the task ended with an error. onStopJob
 * removes the item and cancels the task, and the listener then returns early on isCancelled.
 */
package yo.host.job;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import androidx.annotation.MainThread;

import java.util.HashMap;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.host.Host;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;

@TargetApi(21)
public class DownloadLocationInfoJobService extends JobService {
    /**
     * Maps each job id to the parameters and load task of a job in progress; whichever of
     * finishJob and onStopJob runs first removes the entry.
     */
    private HashMap<Integer, JobItem> jobItems = new HashMap<>();

    @MainThread
    @Override
    public boolean onStartJob(JobParameters jobParams) {
        final int jobId = jobParams.getJobId();
        Log2.log("DownloadLocationInfoJobService.onStartJob(), jobId=" + jobId);
        // A missing key yields null here, and that null is passed on into the request.
        String resolvedId = jobParams.getExtras().getString("resolvedId");
        JobItem item = new JobItem();
        item.params = jobParams;
        jobItems.put(jobId, item);

        final LocationManager lm = Host.geti().getModel().getLocationManager();
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(resolvedId);
        final ServerLocationInfoLoadTask loadTask = new ServerLocationInfoLoadTask(request, lm);
        item.loadTask = loadTask;
        loadTask.setName(loadTask.getName() + ", from DownloadLocationInfoJobService");
        loadTask.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                Log2.log("DownloadLocationInfoJobService.onFinish(), jobId=" + jobId + ", request=" + loadTask.getRequest());
                if (loadTask.getError() != null) {
                    Log2.log("error=" + loadTask.getError());
                }

                loadTask.onFinishSignal.remove(this);

                if (loadTask.isCancelled()) {
                    // do it through onStopJob(), don't schedule jobFinished()
                    return;
                }

                // A non-null error makes jobFinished request a retry under the system's backoff; a
                // finish without an error ends the job.
                boolean needsReschedule = loadTask.getError() != null;
                finishJob(jobId, needsReschedule);
            }
        });
        Log2.log("DownloadLocationInfoJobService.onStartJob(), jobId=" + jobId + " before task.start()");
        loadTask.start();

        // Work is happening asynchronously; needs to return true to indicate that more work is remaining.
        return true;
    }

    @MainThread
    @Override
    public boolean onStopJob(JobParameters jobParams) {
        Log2.log("DownloadLocationInfoJobService.onStopJob(), jobId=" + jobParams.getJobId());
        int jobId = jobParams.getJobId();
        // Removing first means a later finishJob for this id finds nothing and only logs a
        // warning.
        JobItem item = jobItems.remove(jobId);

        if (item != null && item.loadTask != null) {
            // This will result in calling onFinishSignal but jobFinished() will not be scheduled
            // because normally it is done via finishJob()
            item.loadTask.cancel();
        }

        // Answers the question: "Should this job be retried?"
        return false;
    }

    /**
     * The entry is removed before jobFinished, so a repeated call for the same id just warns.
     */
    private void finishJob(int jobId, boolean needsReschedule) {
        JobItem item = jobItems.remove(jobId);
        if (item == null) {
            Log2.warning("DownloadLocationInfoJobService.rsJobFinished, JobItem not found", "jobId=" + jobId);
            return;
        }

        jobFinished(item.params, needsReschedule);
    }

    private static class JobItem {
        public JobParameters params;
        public ServerLocationInfoLoadTask loadTask;
    }
}
