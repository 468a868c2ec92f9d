package yo.lib.radar.tile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The moment of one animation frame; two periods are equal when their times are.
 */
public class TimePeriod {

    private final long myTime;

    public TimePeriod(long time) {
        myTime = time;
    }

    public long getTime() {
        return myTime;
    }

    /**
     * The time in milliseconds as text, the key of the frame's overlay and provider.
     */
    public String getTimeString() {
        return Long.toString(myTime);
    }

    /**
     * Hours and minutes in the device's time zone, e.g. "14:30".
     */
    public String getFormatedTimeString() {
        // SimpleDateFormat uses the default time zone. Locale.US keeps Western digits whatever the
        // device language. A new formatter is made on each call because SimpleDateFormat is not
        // thread-safe.
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(myTime));
    }

    @Override
    public int hashCode() {
        // Matches equals: only the time counts.
        return Long.valueOf(myTime).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimePeriod && ((TimePeriod) o).getTime() == myTime;
    }

    @Override
    public String toString() {
        return getFormatedTimeString();
    }
}
