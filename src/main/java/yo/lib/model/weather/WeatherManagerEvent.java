/*
 * Event carrying a type string such as PROVIDER_CHANGE or WEATHER_RECEIVED, with an optional
 * location id, request id and task. When a task is attached, its request supplies the ids and any
 * values given to the setters are ignored.
 */
package yo.lib.model.weather;

import rs.lib.event.Event;

public class WeatherManagerEvent extends Event {
    public static String PROVIDER_CHANGE = "providerChange";
    public static String WEATHER_RECEIVED = "weatherReceived";
    private String myLocationId;
    private String myRequestId;
    private WeatherTask myTask;

    public void setLocationId(String locationId) {
        this.myLocationId = locationId;
    }

    public String getLocationId() {
        // The task takes precedence: after setTask, this reads the task's request and ignores
        // setLocationId, and a task with no request would throw here.
        return this.myTask != null ? this.myTask.getRequest().locationId : this.myLocationId;
    }

    public void setRequestId(String requestId) {
        this.myRequestId = requestId;
    }

    public String getRequestId() {
        return this.myTask != null ? this.myTask.getRequest().requestId : this.myRequestId;
    }

    public void setTask(WeatherTask task) {
        this.myTask = task;
    }

    public WeatherManagerEvent(String type) {
        super(type);
    }
}
