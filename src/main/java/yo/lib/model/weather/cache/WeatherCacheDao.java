/*
 * Declares the reads and writes of the weather table; Room generates their code.
 */
package yo.lib.model.weather.cache;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

/**
 * Ids are given as stored, "" for an absent one.
 */
@Dao
public interface WeatherCacheDao {
	/**
	 * Returns null when no row matches all three ids.
	 */
	@Query("SELECT * FROM weather WHERE locationId = :locationId AND requestId = :requestId AND providerId = :providerId")
	WeatherCacheEntity getEntity(String locationId, String requestId, String providerId);

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insertAll(WeatherCacheEntity... entities);

	/**
	 * Rows are matched by their primary key, the three ids.
	 */
	@Delete
	void deleteAll(WeatherCacheEntity... entities);
}
