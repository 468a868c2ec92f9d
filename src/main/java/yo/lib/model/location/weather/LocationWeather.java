package yo.lib.model.location.weather;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.task.CompositeTask;
import rs.lib.task.NewTaskEvent;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.TaskLaunchEvent;
import rs.lib.thread.ThreadController2;

import yo.lib.model.location.Location;

/**
 * The weather of a Location: its current weather and its forecast, made by the location and
 * switched by it when it changes place. The loads of both run under one weather task while any of
 * them runs; onNewTask sends a TaskLaunchEvent with that task when it begins, on the location's
 * thread.
 */
public class LocationWeather {
	public CurrentWeather current;
	public ForecastWeather forecast;
	public EventDispatcher onNewTask = new EventDispatcher();

	private Location myLocation;
	private CompositeTask myWeatherTask;

	private EventListener onCurrentNewTask = new EventListener() {
		@Override
		public void onEvent(Event event) {
			final Task task = ((TaskEvent)event).getTask();
			// This event may come on another thread, so the task is moved to the location's
			// thread. Without a controller the task is dropped.
			ThreadController2 threadController = myLocation.getThreadController();
			if (threadController == null) return;
			threadController.runOnThread(new Runnable() {
				@Override
				public void run() {
					// dispose() may run before this runnable does. A null location then drops the
					// task.
					if (myLocation == null) return;
					addTask(task);
				}
			});
		}
	};

	/**
	 * Comes on the location's thread, with the forecast's task wrapped for this thread.
	 */
	private EventListener onForecastNewTask = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Task task = ((NewTaskEvent)event).task;
			// The task is started before it is added. addTask skips a task that finished while it
			// started.
			task.start();
			addTask(task);
		}
	};

	private EventListener onWeatherTaskFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Task task = ((TaskEvent)event).getTask();
			task.onFinishSignal.remove(this);
			// Only the current weather task is cleared, so a newer one stays in place.
			if (task == myWeatherTask) myWeatherTask = null;
		}
	};

	public LocationWeather(Location location) {
		myLocation = location;
		current = new CurrentWeather(location);
		forecast = new ForecastWeather(location);
		current.onNewTask.add(onCurrentNewTask);
		forecast.onNewTask.add(onForecastNewTask);
	}

	public void dispose() {
		current.onNewTask.remove(onCurrentNewTask);
		forecast.onNewTask.remove(onForecastNewTask);
		current.dispose();
		forecast.dispose();
		// A running weather task is only detached here, not cancelled.
		if (myWeatherTask != null) {
			myWeatherTask.onFinishSignal.remove(onWeatherTaskFinish);
			myWeatherTask = null;
		}
		myLocation = null;
	}

	/**
	 * The location stands for another place now.
	 */
	public void onLocationChange() {
		current.onLocationChange();
		forecast.onLocationChange();
	}

	/**
	 * Loads the current weather and the forecast again; force skips the caches.
	 */
	public void reload(boolean force) {
		current.reload(force);
		forecast.reload(force);
	}

	/**
	 * The task under which the loads run, null while none runs.
	 */
	public CompositeTask getWeatherTask() {
		return myWeatherTask;
	}

	/**
	 * A load that fails leaves the other to end, each with its own error (skipError).
	 */
	private void addTask(Task task) {
		// A finished task starts no weather task and sends no event.
		if (task.isFinished()) return;
		if (myWeatherTask != null) {
			myWeatherTask.add(task, true);
			return;
		}
		CompositeTask weatherTask = new CompositeTask();
		weatherTask.setName("LocationWeather, location=" + myLocation.name);
		// a watcher starts with its first child and finishes when its children have finished
		weatherTask.setWatcher(true);
		weatherTask.onFinishSignal.add(onWeatherTaskFinish);
		myWeatherTask = weatherTask;
		weatherTask.add(task, true);
		if (!weatherTask.isRunning()) {
			// the task finished before it could be watched
			weatherTask.onFinishSignal.remove(onWeatherTaskFinish);
			if (myWeatherTask == weatherTask) myWeatherTask = null;
			return;
		}
		// onNewTask is sent only for a weather task that is still running.
		onNewTask.dispatch(new TaskLaunchEvent(weatherTask));
	}
}
