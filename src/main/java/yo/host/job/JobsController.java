/*
 * Schedules and reconciles JobScheduler jobs for weather updates and location-info downloads.
 * validateWeatherJobs builds the set of periodic weather updates currently needed from the ongoing
 * notification, the wallpaper and each widget, keyed by location id and request id. It keeps
 * pending periodic WeatherJobService jobs whose key is still needed, cancels the rest and
 * schedules the missing ones. start runs this reconciliation once, then again on every foreground,
 * wallpaper or widget-config change. One-off weather updates and location-info downloads get ids
 * from findFreeJobId, while the geo-location download always uses id 1; every schedule call goes
 * through scheduleJob, which catches and logs two scheduler exceptions.
 */
package yo.host.job;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.os.Build;
import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.ObjectUtils;

import yo.host.Host;
import yo.host.model.HostModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.widget.WidgetHost;

@TargetApi(21)
public class JobsController {
    /**
     * A static count of schedule attempts across all instances, printed in failure logs.
     */
    private static long ourJobCounter = 0;
    /**
     * Each of the three listeners re-runs validateWeatherJobs, because any of these switches
     * changes which periodic weather jobs are needed.
     */
    private EventListener ongoingNotificationListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            Log2.log("onOngoingNotificationSwitch(), b=" + Host.geti().isServiceRunning());
            validateWeatherJobs();
        }
    };
    private EventListener wallpaperListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            Log2.log("onWallpaperInstalledSwitch(), b=" + Host.geti().isWallpaperActive());
            validateWeatherJobs();
        }
    };
    private EventListener widgetListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            Log2.log("onWidgetInfosChange()");
            validateWeatherJobs();
        }
    };
    /**
     * Default of 15 minutes; it is overwritten from the feature flags before each periodic job is
     * scheduled.
     */
    private long updateIntervalMillis = 15 * 60000;


    /**
     * Reconciles immediately, then again on each change reported by the three subscribed signals.
     */
    public void start() {
        Log2.log("JobsController.start()");
        validateWeatherJobs();

        HostModel model = Host.geti().getModel();
        Host.geti().foregroundChanged.add(this.ongoingNotificationListener);
        Host.geti().wallpaperChanged.add(this.wallpaperListener);
        model.getWidgetConfig().onChange.add(this.widgetListener);
    }

    private void validateWeatherJobs() {
        Log2.log("validateLocationWeatherJobs()");
        HostModel model = Host.geti().getModel();
        HashMap<String, RequestKey> newJobInputs = new HashMap<>();
        boolean isOngoingNotification = Host.geti().isServiceRunning();
        boolean isWallpapered = Host.geti().isWallpaperActive();
        // When both notification and wallpaper are active, the notification assignment below
        // overrides this one, so clientItem ends up as notification.
        String clientItem = null;
        if (isWallpapered) {
            clientItem = "widget";
        }
        if (isOngoingNotification) {
            clientItem = "notification";
        }
        Log2.log("JobsController.validateWeatherJobs(), haveWallpaper=" + isWallpapered);

        // Inside this block clientItem is always non-null, because at least one of the two flags
        // set it.
        if (isOngoingNotification || isWallpapered) {
            RequestKey jobInput = new RequestKey(Location.ID_HOME, "current", clientItem);
            newJobInputs.put(jobInput.getKey(), jobInput);
            jobInput = new RequestKey(Location.ID_HOME, "forecast", clientItem);
            newJobInputs.put(jobInput.getKey(), jobInput);
        }

        ArrayList<WidgetHost> widgetHosts = model.getWidgetConfig().getWidgets();
        int n = widgetHosts.size();
        // Widget entries use clientItem widget unless an entry for the same key already exists.
        clientItem = "widget";
        for(int i = 0; i < n; ++i) {
            WidgetHost provider = widgetHosts.get(i);
            String id = LocationUtil.normalizeId(provider.locationId);
            String key = id + "/current";
            // Keys follow the locationId/requestId format of RequestKey.getKey. If an earlier
            // entry has the same key, for example one added by the notification block, that entry
            // is kept along with its clientItem.
            RequestKey jobInput = newJobInputs.get(key);
            if (jobInput == null) {
                jobInput = new RequestKey(id, "current", clientItem);
                Log2.log("key=" + key);
            }
            else {
                Log2.log("key=" + key + ", duplicate");
            }
            newJobInputs.put(key, jobInput);

            // Only widgets of kind 3 also need a forecast job; all other widgets get just the
            // current one.
            if (provider.kind == 3) {
                key = id + "/forecast";
                jobInput = newJobInputs.get(key);
                if (jobInput == null) {
                    jobInput = new RequestKey(id, "forecast", clientItem);
                    Log2.log("key=" + key);
                }
                else {
                    Log2.log("key=" + key + ", duplicate");
                }
                newJobInputs.put(key, jobInput);
            }
        }

        // This is null if the scheduler threw; in that case nothing is cancelled and every
        // collected input is scheduled.
        List<JobInfo> oldJobs = getPendingJobs();
        if (oldJobs != null) {
            for(JobInfo job: oldJobs) {
                // Only periodic WeatherJobService jobs take part here, so one-off weather updates
                // and download jobs are neither kept nor cancelled.
                boolean include = WeatherJobService.class.getName().equals(job.getService().getClassName());
                if (!include || !job.isPeriodic()) {
                    continue;
                }

                int jobId = job.getId();
                PersistableBundle b = job.getExtras();
                String locationId = b.getString("locationId");
                String requestId = b.getString("requestId");
                // The key is rebuilt from the extras that scheduleOngoingWeatherUpdate2 writes, so
                // it matches the keys built above.
                String key = locationId + "/" + requestId;

                // A job already exists for the key, so the key is kept out of the schedule list.
                boolean alreadyScheduled = newJobInputs.containsKey(key);
                if (alreadyScheduled) {
                    // Don't create new job for already existing input
                    newJobInputs.remove(key);
                }
                else {
                    // Cancel job for the input which disappeared
                    getJobScheduler().cancel(jobId);
                    Log2.log("Job cancelled, id=" + jobId + ", key=" + key + ", missing in newJobInputs");
                }
            }
        }

        // findFreeJobId increments before testing, so starting at 1 makes the first candidate 2;
        // periodic weather jobs therefore never take id 1, which downloadGeoLocationInfo2 uses.
        int jobId = 1;
        Log2.log("Jobs to schedule count=" + newJobInputs.size());
        for(Map.Entry<String, RequestKey> kv: newJobInputs.entrySet()) {
            RequestKey jobInput = kv.getValue();
            // Each search resumes after the last id handed out, so ids in one pass ascend without
            // repeats. For example, with pending ids 2 and 3, the first new job gets 4 and the
            // next gets 5.
            jobId = findFreeJobId(jobId, oldJobs != null ? oldJobs : new ArrayList<JobInfo>());
            scheduleOngoingWeatherUpdate2(jobId, jobInput.locationId, jobInput.requestId, jobInput.clientItem);
        }
    }

    /**
     * Returns null instead of throwing when the scheduler raises IllegalArgumentException, after
     * logging both stack traces and the log text. Callers treat null as having no known pending
     * jobs.
     */
    private List<JobInfo> getPendingJobs() {
        List<JobInfo> r = null;
        try {
            r = getJobScheduler().getAllPendingJobs();
        } catch (IllegalArgumentException e) {
            Log2.warning("JobsController.getAllPendingJobs(), IllegalArgumentException",
                    ", ourJobCounter=" + ourJobCounter + ", stack...\n" + ObjectUtils.stackTrace() + ", caused by...\n" + ObjectUtils.stackTraceToString(e) + "\nlog...\n" + Log2.getLogText());
        }

        return r;
    }

    /**
     * Builds a periodic, persisted job carrying locationId, requestId and clientItem.
     * validateWeatherJobs reads these extras back to match keys, and WeatherJobService reads them
     * to run the update.
     */
    private void scheduleOngoingWeatherUpdate2(int jobId, String locationId, String requestId, String clientItem) {
        if (locationId == null) {
            throw new RuntimeException("locationId is null");
        }

        // The interval is re-read from the feature flags on every schedule; for example, a flag
        // value of 30 gives 30 * 60000 = 1,800,000 ms. On API 24 and later, setPeriodic raises any
        // period below 15 minutes to that minimum.
        updateIntervalMillis = Host.geti().getFeatureFlags().getLong("job_controller_update_interval_minutes") * 60000L;
        LocationManager lm = Host.geti().getModel().getLocationManager();
        String resolvedId = lm.resolveId(locationId);
        LocationInfo li = LocationInfoCollection.geti().get(resolvedId);
        // Without cached info for the resolved id, no job is scheduled. The key stays absent from
        // the pending jobs, so the next reconciliation tries again.
        if (li == null) {
            return;
        }

        Log2.log("scheduleOngoingWeatherUpdate(), jobId=" + jobId + ", locationId=" + locationId + ", name=" + li.getName() + ", requestId=" + requestId + ", clientItem=" + clientItem);

        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(Host.geti().getPackageName(), WeatherJobService.class.getName()));
        // Persisted jobs survive a device reboot.
        builder.setPersisted(true);
        builder.setPeriodic(updateIntervalMillis);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        PersistableBundle b = new PersistableBundle();
        b.putString("locationId", locationId);
        b.putString("requestId", requestId);
        b.putString("clientItem", clientItem);
        builder.setExtras(b);

        scheduleJob(jobId, builder, "scheduleOngoingWeatherUpdate(), locationId=" + locationId + ", requestId=" + requestId +
                ", clientItem=" + clientItem + ", host.packageName=" + Host.geti().getPackageName());
    }

    /**
     * Schedules a one-off, non-persisted weather job with the same extras as the periodic one.
     * Because it is not periodic, validateWeatherJobs never keeps or cancels it.
     */
    public void scheduleSingleWeatherUpdate2(String locationId, String requestId, String clientItem) {
        if (locationId == null) {
            throw new RuntimeException("locationId is null");
        }

        // findFreeJobId increments before each check, so ids are tested from 3 upward.
        int jobId = nextJobId(2);
        Log2.log("scheduleSingleWeatherUpdate(), jobId=" + jobId + ", locationId=" + locationId + ", requestId=" + requestId + ", clientItem=" + clientItem);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(Host.geti().getPackageName(), WeatherJobService.class.getName()));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        PersistableBundle b = new PersistableBundle();
        b.putString("locationId", locationId);
        b.putString("requestId", requestId);
        b.putString("clientItem", clientItem);
        builder.setExtras(b);

        int errorCode = scheduleJob(jobId, builder, "scheduleSingleWeatherUpdate(), locationId=" + locationId + ", requestId=" + requestId +
                ", clientItem=" + clientItem + ", host.packageName=" + Host.geti().getPackageName());
        // schedule returns 1 for success and 0 for failure; scheduleJob has already logged the
        // failure, and this adds the request details.
        if (errorCode <= 0) {
            Log2.warning("JobScheduler.scheduleSingleWeatherUpdate() error", "errorCode=" + errorCode + ", locationId=" +
                    locationId + ", requestId=" + requestId + ", clientItem=" + clientItem);
        }
    }

    /**
     * Schedules a persisted download of location info for resolvedId on
     * DownloadLocationInfoJobService, under a free id from 3 upward.
     */
    public void downloadLocationInfo2(String resolvedId) {
        int jobId = nextJobId(2);
        JobInfo existingJob = getPendingJob2(jobId);
        if (existingJob != null) {
            // Pending job exists, cancel it
            getJobScheduler().cancel(jobId);
            Log2.log("JobsController, Pending downloadLocationInfo job cancelled due to new request");
        }

        Log2.log("JobsController.downloadLocationInfo(), resolvedId=" + resolvedId + ", jobId=" + jobId);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(Host.geti().getPackageName(), DownloadLocationInfoJobService.class.getName()));
        builder.setPersisted(true);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        PersistableBundle b = new PersistableBundle();
        b.putString("resolvedId", resolvedId);
        builder.setExtras(b);

        scheduleJob(jobId, builder, "downloadLocationInfo(), resolvedId=" + resolvedId + ", host.packageName=" + Host.geti().getPackageName());
    }

    public void downloadGeoLocationInfo2(double latitude, double longitude) {
        // The geo-location job always uses id 1, so only one can be pending

        int jobId = 1;
        // Cancelling any job pending under id 1 first leaves the newest coordinates as the only
        // ones queued.
        JobInfo existingJob = getPendingJob2(jobId);
        if (existingJob != null) {
            // Pending job exists, cancel it
            getJobScheduler().cancel(jobId);
            Log2.log("JobsController, Pending geo-location-info-download job cancelled due to new request, lat=" + latitude + ", lon=" +longitude);
        }

        Log2.log("JobsController.downloadGeoLocationInfo()" + latitude + ", " + longitude + ", jobId=" + jobId);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(Host.geti().getPackageName(), DownloadGeoLocationInfoJobService.class.getName()));
        builder.setPersisted(true);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        PersistableBundle b = new PersistableBundle();
        // The coordinates are stored as doubles; DownloadGeoLocationInfoJobService reads them back
        // by these keys and rejects NaN.
        b.putDouble("latitude", latitude);
        b.putDouble("longitude", longitude);
        builder.setExtras(b);

        scheduleJob(jobId, builder, "downloadGeoLocationInfo(), latitude=" + latitude + ", longitude=" + longitude + ", host.packageName=" + Host.geti().getPackageName());
    }

    /**
     * Does nothing when no job is found under id 1.
     */
    public void cancelGeoLocationInfoDownload() {
        int jobId = 1;
        JobInfo existingJob = getPendingJob2(jobId);
        if (existingJob != null) {
            // Pending job exists, cancel it
            getJobScheduler().cancel(jobId);
            Log2.log("Pending geo-location-info-download job cancelled");
        }
    }

    /**
     * Returns true when findJob locates a job with id 1 through the scheduler's pending list.
     */
    public boolean isGeoLocationInfoDownloadPending() {
        int jobId = 1;
        JobInfo existingJob = getPendingJob2(jobId);
        return existingJob != null;
    }

    /**
     * Returns the first free id above minId among all of the scheduler's pending jobs.
     */
    private int nextJobId(int minId) {
        return findFreeJobId(minId, getJobScheduler().getAllPendingJobs());
    }

    /**
     * Tests minId + 1 through minId + 1000 in order and returns the first id with no job; for
     * example, minId 2 with pending ids 3 and 4 returns 5. A null list returns minId without any
     * check, and 1000 taken ids in a row throw.
     */
    public int findFreeJobId(int minId, List<JobInfo> jobs) {
        if (jobs == null) {
            return minId;
        }

        int id = minId;
        int n = 1000;
        for(int i = 0; i < n; ++i) {
            ++id;
            JobInfo job = findJob(id, jobs);
            if (job == null) {
                // free id found
                return id;
            }
        }

        throw new RuntimeException("Too many jobs tried, n=" + n);
    }

    public JobInfo getPendingJob2(int jobId) {
        return findJob(jobId, getPendingJobs());
    }

    /**
     * On API 24 and later the list serves only as a null check and the scheduler is queried by id,
     * so jobs scheduled after the list was read are also seen. Earlier versions scan the given
     * list.
     */
    public JobInfo findJob(int jobId, List<JobInfo> jobs) {
        if (jobs == null) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= 24) {
            // API 24+ can look up a single pending job directly
            return getJobScheduler().getPendingJob(jobId);
        }
        else {
            JobInfo r = null;
            for(JobInfo job: jobs) {
                if (job.getId() == jobId) {
                    r = job;
                    break;
                }
            }

            return r;
        }
    }

    /**
     * Returns the result code from schedule, 1 for success and 0 for failure. A caught
     * IllegalArgumentException or IllegalStateException is logged as severe and reported as 1, so
     * the failure check below and in callers does not fire for it.
     */
    private int scheduleJob(int jobId, JobInfo.Builder builder, String contextString) {
        // The counter is incremented before scheduling, so the value in a failure log includes the
        // failing attempt.
        ++ourJobCounter;
        int errorCode = 0;
        try {
            errorCode = getJobScheduler().schedule(builder.build());
        }
        catch (IllegalArgumentException e) {
            Log2.severe("CRITICAL JobsController.scheduleJob(), IllegalArgumentException", "jobId=" + jobId + ", ourJobCounter="
                + ourJobCounter + "\ncontextString...\n" + contextString + "\ncaused by...\n" + ObjectUtils.stackTraceToString(e) + "\nlog...\n" + Log2.getLogText());

            errorCode = 1;
        } catch (IllegalStateException e) {
            Log2.severe("JobsController.scheduleJob(), IllegalStateException", "jobId=" + jobId + ", ourJobCounter=" + ourJobCounter +
                    ", caused by...\n" + ObjectUtils.stackTraceToString(e) + "\nlog...\n" + Log2.getLogText());

            errorCode = 1;
        }

        if (errorCode <= 0) {
            Log2.severe("JobScheduler.schedule() error", "errorCode=" + errorCode + "\n" +
                    ObjectUtils.stackTrace() + "\nlog...\n" + Log2.getLogText());
        }

        return errorCode;
    }

    /**
     * Rebuilds the periodic weather jobs and logs the caller's stack as a warning;
     * WeatherJobService calls this when a job's extras cannot be used.
     */
    public void rescheduleJobs() {
        Log2.warning("Jobs.rescheduleJobs()", ObjectUtils.stackTrace());

        validateWeatherJobs();
    }

    public JobScheduler getJobScheduler() {
        // "jobscheduler" is the value of Context.JOB_SCHEDULER_SERVICE.
        return (JobScheduler)Host.geti().getSystemService("jobscheduler");
    }

    /**
     * Represents one desired weather update. getKey leaves clientItem out, so two inputs for the
     * same location and request count as one.
     */
    private static class RequestKey {
        public String locationId;
        public String requestId;
        public String clientItem;

        public RequestKey(String locationId, String requestId, String clientItem) {
            this.locationId = locationId;
            this.requestId = requestId;
            this.clientItem = clientItem;
        }

        public String getKey() {
            return locationId + "/" + requestId;
        }
    }

}
