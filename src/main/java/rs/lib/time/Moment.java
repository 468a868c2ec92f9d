package rs.lib.time;

import java.util.Date;

import rs.lib.Log2;
import rs.lib.event.EventDispatcher;

/**
 * Class that wraps date with timezone<br>
 * +1 civil would be time zone value as float: 1<br>
 * <br>
 * 
 * Timezone shifts time stored internally to actual time in a place<br>
 * for example gmt 12.00, if timezone is +3 (for example) then time in this zone would be 15.00<br>
 * <br>
 * 
 * setGMT() does not change time zone
 *
 */

public class Moment {
	
	/**
	 * In live mode reads return the current time and the stored gmt is ignored; any setter that
	 * stores a time leaves live mode.
	 */
	private boolean live = true;
	private Date gmt = new Date(); // internally stored gmt time
	private Date localTime = new Date();
	private float timeZone = 0;
	private String dayPart = null;
	private boolean localLock = false;
	private boolean changeNotified = true;
	private float cacheExpiry;
	private Date cachedDate;
	
	public EventDispatcher changeSignal;
	
	public Moment(){
		this(null);
	}
	
	public Moment(Date gmt){
		if(gmt != null) this.gmt = gmt;
		changeSignal = new EventDispatcher();
	}
	
	public void goLive(){
		if(live) return;
		live = true;
		dayPart = null;
		resetNotified();
		notifyChange();
	}
	
	public boolean isLive(){
		return live;
	}
	
	/**
	 * Shifts gmt time to allow to keep current local time<br>
	 * for example for time zone +3 and gmt 15:00 time zone is shifted to +5 gmt would be 13:00
	 * @param pTimeZone
	 */
	public void setTimeZone(float pTimeZone){
		if(Float.isNaN(pTimeZone)){
			Log2.error("Moment.set-timeZone(), v=" + pTimeZone);
			return;
		}
		if(timeZone == pTimeZone) return;
		resetNotified();
		if(localLock && !live){
			// With the local lock on, gmt moves so local time stays put. Example: zone +3 to +5 at
			// gmt 15:00 subtracts 2 h, giving 13:00.
			gmt.setTime(gmt.getTime() + (long)((timeZone - pTimeZone) * 60 * 60000f));
		}
		timeZone = pTimeZone;
		if(dayPart != null){
			// localTime holds the cached day or night time, so this reapplies it in the new zone.
			setLocalMillis(localTime.getTime());
		}
	}
	
	public float getTimeZone(){
		return timeZone;
	}
	
	/**
	 * Allows to keep local time unchanged<br>
	 * for example for time zone +3 and gmt 15:00 time zone is shifted to +5 gmt would be 13:00
	 * @param pValue
	 */
	public void setLocalLock(boolean pValue){
		if(localLock == pValue) return;
		resetNotified();
		localLock = pValue;
	}
	
	public boolean getLocalLock(){
		return localLock;
	}
	
	public void setGmt(Date pGmt){
		if(pGmt == null){
			Log2.error("Unexpected gmt == null" );
			return;
		}
		live = false;
		dayPart = null;
		// Live mode is left even when the time is unchanged, and then no change is recorded.
		if(gmt.getTime() == pGmt.getTime()) return;
		gmt.setTime(pGmt.getTime());
		resetNotified();
	}
	
	/**
	 * @return copy of current gmt time
	 */
	public Date getGmtCopy(){
		// Live mode returns the current time, not the stored gmt.
		if(live) return DateUtils.getNow();
		return (Date)gmt.clone();
	}
	
	/**
	 * @note do not modify this date
	 * @return raw gmt time
	 */
	public Date getGmt(){
		// This returns the internal instance; changing it changes the moment without notifying
		// anyone.
		return gmt;
	}
	
	/**
	 * @return gmt view, can be stored on the level up if you need to read it later
	 */
	public Date getGmtView(){
		if(live) return getGmtCopy();
		return gmt;
	}
	/**
	 * Sets gmt time to be local time minus time zone
	 * @param pTime
	 */
	public void setLocalTime(Date pTime){
		setLocalTimeMs(pTime.getTime());
	}
	
	/**
	 * Sets gmt time to be local time minus time zone
	 * @param pMs
	 */
	public void setLocalTimeMs(long pMs){
		setLocalMillis(pMs);
		live = false;
		dayPart = null;
		notifyChange();
	}

	
	/**
	 * @return local time in ms
	 */
	public long getLocalTimeMs(){
		// Example: timeZone 2.5 adds 9,000,000 ms to gmt.
		return getGmtView().getTime() + (long)(timeZone * 3600000f);
	}
	
	
	/**
	 * Sets gmt time from the given local time in ms
	 * @param millis
	 */
	public void setLocalMillis(long millis){
		millis -= (long)(timeZone * 3600000f);
		// The comparison uses the live time in live mode, so this can return early without writing
		// gmt.
		if(getGmtView().getTime() == millis) return;
		gmt.setTime(millis);
		resetNotified();
	}
	
	/**
	 * @return clone of local time
	 */
	public Date getLocalCopy(){
		return DateUtils.applyHourOffset(getGmtCopy(), timeZone);
	}
	
	/**
	 * @return local time pointer, don't store it as the local time is dynamic, but gmt not
	 */
	public Date getLocalTime(){
		// This uses the stored gmt even in live mode, and it overwrites the shared localTime
		// object.
		long newTime = gmt.getTime() + (long)(timeZone * 3600000f);
		localTime.setTime(newTime);
		return localTime;
	}
	
	/**
	 * @return live view of local time, don't store it
	 */
	public Date getLocalNow(){
		if(live) return this.getLocalCopy();
		return getLocalTime();
	}
	
	/**
	 * @return copy of local as date
	 */
	public Date getLocalDateCopy(){
		Date result =  getLocalCopy();
		DateUtils.makeLocal(result);
		return result;
	}
	
	/**
	 * Sets only local date ignoring timezone
	 * @param pDate
	 */
	public void setLocalDate(Date pDate){
		long tzo = pDate.getTimezoneOffset() * 60000L;
		// ntz is the local time of day in ms, with the JVM default zone offset corrected for.
		long ntz = (getLocalNow().getTime() - tzo) % 86400000L;
		
		// The number of whole local days in pDate. Combined with ntz, the time of day is kept and
		// only the date changes.
		long localDays = (long)Math.floor((pDate.getTime() - tzo)/86400000L);
		long localMillis = ntz + localDays * 86400000L + tzo;
		setLocalMillis(localMillis);
		live = false;
	}

	/**
	 * Sets day part of moment from given date<br>
	 * @param aDate
	 */
	public void setLocalDay(Date aDate){
		setLocalDay(aDate.getTime());
	}
	
	/**
	 * Sets day part of moment from given date<br>
	 * @param pDay
	 */
	public void setLocalDay(long pDay){
		// 54,000,000 ms is 15 hours past the adjusted day start.
		long millis = DateUtils.adjustForOffset(localTime.getTimezoneOffset(), pDay) + 54000000L;
		// Strings are compared by reference here, so this relies on dayPart holding the same "day"
		// literal.
		if(live || dayPart != "day" || localTime.getTime() != millis){
			localTime.setTime(millis);
			setLocalMillis(millis);
			live = false;
			dayPart = "day";
			resetNotified();
		}
	}
		
	/**
	 * Sets night part of moment from given date<br> 
	 * @param aDate
	 */
	public void setLocalNight(Date aDate){
		long millis = DateUtils.getLocalMillis(aDate) + 54000000L;
		if(live || dayPart != "night" || localTime.getTime() != millis){
			localTime.setTime(millis);
			setLocalMillis(millis);
			dayPart = "night";
			live = false;
			resetNotified();
		}
	}

	public String getDayPart(){
		return dayPart;
	}

	public Date getRawGmt() {
		return gmt;
	}
	
	public void setLocalRealHour(float barHour) {
		if(live) {
			// This replaces the gmt instance, so callers holding the old object from getGmt no
			// longer see changes.
			gmt = DateUtils.getNow();
		}
		Date result = DateUtils.applyHourOffset(gmt, timeZone);
		DateUtils.makeLocal(result);
		long offset = (long)Math.floor(barHour * 3600000f);
		// The offset is capped just below 24 hours so it stays inside the same day.
		if(offset >= 86400000L){
			offset = 86399999L;
		}
		result.setTime(result.getTime() + offset);
		DateUtils.removeHourOffset(gmt, timeZone);
		live = false;
		dayPart = null;
		resetNotified();
		notifyChange();
	}
	
	public float getLocalRealHour() {
		Date lt = getLocalNow();
		long stlm = lt.getTimezoneOffset() * 60000L;
		float result = ((lt.getTime() - stlm) % 86400000L) / 3600000f;
		return result;
	}
	
	
	public void assign(Moment pMoment) {
		if(pMoment == null) {
			Log2.error("Moment.assign(), moment missing");
			return;
		}
		// equals treats two live moments with the same zone as equal whatever their stored gmt.
		if(equals(pMoment)) return;
		if(gmt != null) this.gmt.setTime(pMoment.gmt.getTime());
		this.localTime.setTime(pMoment.localTime.getTime());
		this.live = pMoment.live;
		this.dayPart = pMoment.dayPart;
		this.timeZone = pMoment.timeZone;
		this.localLock = pMoment.localLock;
		changeNotified = false;
		notifyChange();
	}
	
	public boolean equals(Object p_o){
		// Casting without a type check means comparing with a non-Moment throws
		// ClassCastException.
		Moment momentToCompare = (Moment)p_o;
		if(this.live != momentToCompare.live) return false;
		if(this.live && this.timeZone == momentToCompare.timeZone) return true;
		if((this.gmt == null)!= (momentToCompare.gmt == null)) return false;
		if(this.gmt != null && this.gmt.getTime() != momentToCompare.gmt.getTime()) return false;
		if(this.timeZone != momentToCompare.timeZone) return false;
		return true;
	}
	
	public boolean notifyChange(){
		// Changes are batched: the signal is dispatched once per reset of changeNotified.
		if(changeNotified) return false;
		changeNotified = true;
		changeSignal.dispatch(null);
		return true;
	}
	
	public String toString(){
		StringBuilder result = new StringBuilder();
		if(isLive()) result.append("live\n");
		result.append("gmt=");
		result.append(getGmtCopy());
		result.append("\n");
		result.append("local=");
		result.append(getLocalCopy());
		result.append("\n");
		result.append("timeZone=");
		result.append(getTimeZone());
		result.append("\n");
		if(getLocalLock()) result.append("localLock\n");
		result.append("dayPart=");
		result.append(dayPart);
		result.append("\n");
		return result.toString();
	}
	
	/**
	 * @return true if time is in the same day is set time zone
	 */
	public boolean isToday(){
		Date now = DateUtils.getShiftedNow(getTimeZone());
		Date ld = getLocalNow();
		return DateUtils.daysBetween(ld, now) == 0;
	}
	
	/**
	 * @return true if time is on the next day in set time zone
	 */
	public boolean isTomorrow(){
		Date tomorrow = DateUtils.getShiftedNow(getTimeZone());
		Date ld = getLocalNow();
		tomorrow.setTime(tomorrow.getTime() + 86400000L);
		return DateUtils.daysBetween(ld, tomorrow) == 0;
	}
	
	private void resetNotified() {
		changeNotified = false;
	}
	
	public void invalidateCache(){
		resetNotified();
		cachedDate = null;
	}
	
	/**
	 * @return true if time in the same day is set time zone compared to the moment cache date
	 */
	public boolean isCacheToday(){
		return DateUtils.daysBetween(getLocalNow(), getCachedDate()) == 0;
	}
	
	public Date getCachedDate(){
		// A NaN expiry never expires; the field starts at 0, so the first call always fills the
		// cache.
		if(!Float.isNaN(cacheExpiry) && cacheExpiry <= System.currentTimeMillis()) cachedDate = null;
		if(cachedDate == null){
			cachedDate = DateUtils.getShiftedNow(timeZone);
			// Milliseconds left until the next local midnight of the shifted date, so the cache
			// expires when the day changes.
			long cacheTime = 86400000L - ((cachedDate.getTime() - cachedDate.getTimezoneOffset() * 60000L) % 86400000L);
			cacheExpiry = System.currentTimeMillis() + cacheTime;
			DateUtils.makeLocal(cachedDate);
		}
		return cachedDate;
	}
	
	public Date getLocalDate() {
		return getLocalDateCopy();
	}
}
