/*
 * Room database of the single weather table, schema version 1, with its schema not exported;
 * column types go through EntityTypeConverter.
 */
package yo.lib.model.weather.cache;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

@Database(entities = {WeatherCacheEntity.class}, version = 1, exportSchema = false)
@TypeConverters(EntityTypeConverter.class)
public abstract class WeatherDatabase extends RoomDatabase {
	public abstract WeatherCacheDao weatherCacheDao();
}
