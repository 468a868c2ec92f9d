package yo.lib.model.weather.cache;

import android.content.Context;
import androidx.annotation.WorkerThread;
import androidx.room.Room;

/**
 * The app's weather database. Its methods run queries, so they are called on background threads;
 * Room refuses them on the main thread.
 */
public class WeatherDatabaseHolder {
	private static final String DATABASE_NAME = "weather.db";
	private static WeatherDatabaseHolder ourInstance;

	private final WeatherDatabase myDatabase;

	/**
	 * A second call replaces the holder and closes the database of the first.
	 */
	public static synchronized void init(Context context) {
		if (ourInstance != null) {
			// The old database is closed before the holder is replaced. A caller still holding the
			// old holder then has a closed database.
			ourInstance.myDatabase.close();
		}
		// The application context is kept, not the caller's, so a passed-in activity is not held
		// for the whole life of the app.
		ourInstance = new WeatherDatabaseHolder(context.getApplicationContext());
	}

	public static synchronized WeatherDatabaseHolder geti() {
		if (ourInstance == null) {
			// Fails at once rather than returning null when init() has not run.
			throw new IllegalStateException("WeatherDatabaseHolder.init() was not called");
		}
		return ourInstance;
	}

	private WeatherDatabaseHolder(Context context) {
		myDatabase = Room.databaseBuilder(context, WeatherDatabase.class, DATABASE_NAME).build();
	}

	/**
	 * Ids are given as stored, "" for an absent one. Null when there is no such row.
	 */
	@WorkerThread
	public WeatherCacheEntity getEntity(String locationId, String requestId, String providerId) {
		return myDatabase.weatherCacheDao().getEntity(locationId, requestId, providerId);
	}

	/**
	 * A row with the same ids is replaced.
	 */
	@WorkerThread
	public void insertAll(WeatherCacheEntity... entities) {
		myDatabase.weatherCacheDao().insertAll(entities);
	}

	@WorkerThread
	public void deleteAll(WeatherCacheEntity... entities) {
		myDatabase.weatherCacheDao().deleteAll(entities);
	}
}
