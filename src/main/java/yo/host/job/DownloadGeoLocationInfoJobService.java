/*
 * Runs a JobScheduler job that fetches server location info for a latitude/longitude pair stored
 * in the job extras. On success it passes the info to the geo-location monitor and refreshes the
 * home location's weather. onStartJob records a JobItem under the job id, starts an asynchronous
 * ServerLocationInfoLoadTask and returns true. The task's finish listener later calls finishJob,
 * which removes the item and reports jobFinished. onStopJob removes the item and cancels the task,
 * and the listener then sees isCancelled and returns without calling finishJob.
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

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationMonitor;

@TargetApi(21)
public class DownloadGeoLocationInfoJobService extends JobService {
    /**
     * Maps each job id to the parameters and load task of a running job. Entries are added in
     * onStartJob and removed by whichever of finishJob or onStopJob runs first.
     */
    private HashMap<Integer, JobItem> jobItems = new HashMap<>();

    @MainThread
    @Override
    public boolean onStartJob(JobParameters jobParams) {
        final int jobId = jobParams.getJobId();
        Log2.log("DownloadGeoLocationInfoJobService.onStartJob(), jobId=" + jobId);
        PersistableBundle b = jobParams.getExtras();
        double lat = b.getDouble("latitude");
        double lon = b.getDouble("longitude");
        // PersistableBundle.getDouble returns 0.0 for an absent key, so this check rejects only
        // NaN values that were actually stored.
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            throw new RuntimeException("lat or lon is wrong, lat=" + lat + ", lon=" + lon);
        }
        // In debug-location mode the monitor's debug coordinates replace the stored ones, after
        // the NaN check has already passed.
        if (GeoLocationMonitor.DEBUG_LOCATION) {
            lat = GeoLocationMonitor.debugLatitude;
            lon = GeoLocationMonitor.debugLongitude;
        }

        JobItem item = new JobItem();
        item.params = jobParams;
        jobItems.put(jobId, item);

        final LocationManager locationManager = Host.geti().getModel().getLocationManager();
        // No location id is given; the request is identified only by the coordinates set next,
        // which are narrowed from double to float.
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(null);
        request.setCoordinates((float)lat, (float)lon);
        request.setBackground(true);
        final ServerLocationInfoLoadTask loadTask = new ServerLocationInfoLoadTask(request, locationManager);
        item.loadTask = loadTask;
        loadTask.setName(loadTask.getName() + ", from DownloadGeoLocationInfoJobService");
        loadTask.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                Log2.log("DownloadGeoLocationInfoJobService.onFinish(), jobId=" + jobId + ", request=" + loadTask.getRequest());
                if (loadTask.getError() != null) {
                    Log2.log("error=" + loadTask.getError());
                }

                // The listener detaches itself first, so the task stops referring to it whichever
                // branch follows.
                loadTask.onFinishSignal.remove(this);

                if (loadTask.isCancelled()) {
                    // do it through onStopJob(), don't schedule jobFinished()
                    return;
                }

                // Only a successful load reports the info for the request's coordinates to the
                // monitor. It then refreshes home current and forecast weather from cache and
                // queues one-off weather jobs for both, tagged geoJob.
                if (loadTask.isSuccess()) {
                    LocationInfo info = loadTask.getInfo();
                    Host.geti().getModel().getLocationManager().getGeoLocationMonitor().locationInfoKnown(loadTask.getRequest().getLatitude(),
                            loadTask.getRequest().getLongitude(),
                            info);

                    String id = Location.ID_HOME;
                    locationManager.updateWeatherFromCache(id, "current", "geoJob");
                    locationManager.updateWeatherFromCache(id, "forecast", "geoJob");

                    JobsController s = Host.geti().getJobScheduler();
                    s.scheduleSingleWeatherUpdate2(id, "current", "geoJob");
                    s.scheduleSingleWeatherUpdate2(id, "forecast", "geoJob");
                }

                // A non-null error makes jobFinished ask the system to run the job again later;
                // without an error the job simply ends.
                boolean needsReschedule = loadTask.getError() != null;
                finishJob(jobId, needsReschedule);
            }
        });
        Log2.log("DownloadGeoLocationInfoJobService.onStartJob(), jobId=" + jobId + " before task.start()");
        loadTask.start();

        // Work is happening asynchronously; needs to return true to indicate that more work is remaining.
        return true;
    }

    @MainThread
    @Override
    public boolean onStopJob(JobParameters jobParams) {
        Log2.log("DownloadGeoLocationInfoJobService.onStopJob(), jobId=" + jobParams.getJobId());
        int jobId = jobParams.getJobId();
        // Removing the item here means a later finishJob for this id finds nothing, so it only
        // warns and skips jobFinished.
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
     * The item is removed before jobFinished is called, so a second call for the same id, or one
     * after onStopJob, only logs a warning.
     */
    private void finishJob(int jobId, boolean needsReschedule) {
        JobItem item = jobItems.remove(jobId);
        if (item == null) {
            Log2.warning("DownloadGeoLocationInfoJobService.rsJobFinished, JobItem not found", "jobId=" + jobId);
            return;
        }

        jobFinished(item.params, needsReschedule);
    }

    private static class JobItem {
        public JobParameters params;
        public ServerLocationInfoLoadTask loadTask;
    }
}
