/*
 * Draws temperature labels along the time bar: the forecast minimum and maximum for the day, plus
 * interpolated forecast temperatures spaced evenly in the gaps around them. Layout runs through
 * doLayout, which builds a list of hour and temperature items sorted by hour and hands it to
 * layoutItems, which reuses or creates text fields named by list position. Listeners for location,
 * unit system and, under a flag, locale changes are attached while on stage, and each triggers
 * invalidateAll; the unit and locale ones post it through the thread controller. In live mode
 * labels start after the current hour plus the current-weather advantage radius, otherwise across
 * the whole day.
 */
package yo.lib.ui.timeBar;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.Log2;
import rs.lib.AppUtils;
import rs.lib.gui.Container;
import rs.lib.event.EventMessage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.text.FontStyle;
import rs.lib.text.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.time.Moment;
import rs.lib.time.DateUtils;
import rs.lib.unit.ModelProvider;

import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.TemperaturePointRange;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.yodata.YoNumber;

public class TemperatureLayer extends Container {
	private TimeBar myHost;
	private int myColor = 0xffffff;
	public FontStyle fontStyle;
	/**
	 * Shared across layouts to interpolate each gap temperature.
	 */
	private YoNumber myTempYoNumber = new YoNumber();
	
	public TemperatureLayer (TimeBar host) {
		myHost = host;
		name = "temperatureLayer";
	}
	
	private EventListener onLocationChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			LocationDelta d = (LocationDelta)((EventMessage)e).data;
			// Only whole-location, weather or info changes affect the labels; other deltas are
			// ignored.
			if (d.all || d.weather != null || d.info) {
				invalidateAll();
			}
		}
	};
	
	private EventListener onUnitSystemChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			// Posted rather than run inline, so the invalidation happens through this layer's
			// thread controller.
			getThreadController().post(new Runnable() {
				
				@Override
				public void run() {
					invalidateAll();
				}
			});
		}
	};
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		
		long t = System.currentTimeMillis();
		myHost.getLocation().onChange.add(onLocationChange);
		ModelProvider.getInstance().onChange.add(onUnitSystemChange);
		if (Log2.localeTracking)RsLocale.changeNotifier.add(onLocaleChange);
		
		if (Log2.debug)Log2.log("TemperatureLayer, enabled, ms=" + (System.currentTimeMillis() - t));
	}
	
	@Override
	protected void doStageRemoved()  {
		myHost.getLocation().onChange.remove(onLocationChange);
		ModelProvider.getInstance().onChange.remove(onUnitSystemChange);		
		if (Log2.localeTracking)RsLocale.changeNotifier.remove(onLocaleChange);
		super.doStageRemoved();
	}
	
	private EventListener onLocaleChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			getThreadController().post(new Runnable() {
				
				@Override
				public void run() {
					invalidateAll();
				}
			});
		}
	};
	
	
	@Override
	protected void doLayout () {
		long ms = System.currentTimeMillis();
		updateAndLayoutTemperatureLabels ();
		if (Log2.debug)Log2.log("TemperatureLayer.doLayout() ms=" + (System.currentTimeMillis() - ms));
	}
	
	private void updateAndLayoutTemperatureLabels() {
		float yscale = stage.getUiManager().dpiScale;
		Moment moment = myHost.getMoment();
		float timezone = moment.getTimeZone();
		Date now = DateUtils.now(timezone);
		Date today = moment.getLocalDate();
		float w = getWidth() - myHost.sideMargin * 2;
		// Compact layouts use 57.5 density-scaled pixels per label, others 90; the needle width,
		// 70 percent of it, is the least spacing for showing a separate maximum.
		float labelWidth = 57.5f * yscale;
		if (!AppUtils.isCompact) labelWidth = 90 * yscale;
		float labelNeedleWidth = labelWidth * 0.7f;
		float sideMargin = myHost.sideMargin;
		float itemMargin = moment.isLive()  ? DateUtils.getRealHour(now) + Weather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS : 0; // 0 means no now mark.
        TemperaturePointRange range = findForecastTemperatureRange();
        ArrayList<TemperatureItem> minMaxItems = new ArrayList<TemperatureItem>();
        	// A null range, such as late in a live day, leaves only the gap-filling labels.
        	if (range != null) {
        		float rh1 = DateUtils.getRealHour(range.min.date);
        		float rh2 = DateUtils.getRealHour(range.max.date);
        		TemperatureItem min = new TemperatureItem(rh1,range.min.temperature);
        		TemperatureItem max = null;
        		// Equal min and max yield one label; otherwise the max is kept only when far
        		// enough apart, e.g. with w=240 and labelWidth 90 (needle 63), hours 6 and 14 give
        		// x 60 and 140, 80 apart, kept, while hours 6 and 9 are 30 apart, dropped.
        		if (range.max.temperature != range.min.temperature) {
		        	float x1 = (rh1) / 24 * w;
		        	float x2 = (rh2) / 24 * w;
		        	if (Math.abs(x2 - x1) > labelNeedleWidth) {
		        		max = new TemperatureItem(rh2, range.max.temperature);
		        		// Swapping keeps the list ordered by hour, which the gap loop below relies
		        		// on.
		        		if (rh2 < rh1) {
		        			TemperatureItem t = min;
		        			min = max;
		        			max = t;
		        		}
		        	}
        		}
        		minMaxItems.add(min);
        		if (max != null) minMaxItems.add(max);
	        }
        Date hour = DateUtils.copy(today);
        float prevItemRight = myHost.sideMargin;
        // The start of the first gap; 0 in non-live mode, raised to sideMargin by the loop's first
        // step.
        float realx = itemMargin != 0 ? itemMargin / 24 * w + myHost.sideMargin : 0;
        YoNumber temp = myTempYoNumber;
        ForecastWeather forecast = myHost.getLocation().weather.forecast;
        int numOfMinMaxItems = minMaxItems.size();
        int indx = 0;
        // Used if the first found forecast point is null; later null points repeat the previous
        // label's value.
        float lastT = 25;
        
        // Fill the gaps before and between the min/max labels with evenly spaced forecast temperatures.
        for (int i = 0; i <= numOfMinMaxItems; i++) {
	        	// Never start a gap inside the previous min/max label.
	        	if (prevItemRight > realx) realx = prevItemRight;
	    		float left;
	    		// The extra final pass fills from the last label to the layer's right edge.
	    		if (i == numOfMinMaxItems) {
	    			left = getWidth();
	    		} else {
	    			TemperatureItem sourceItem = minMaxItems.get(indx);
	        		float tx = sideMargin + sourceItem.realHour / 24 * w;
	        		float width = labelWidth;
	        		
	        		left = tx - width / 2;
	        		prevItemRight = tx + width / 2;
	    		}
        		// The label starts before the gap start, e.g. before the now position, so there is
        		// no gap here and the loop skips past this item.
        		if (left < realx) {
        			indx++;
        			continue;
        		}
        		
        		float dw = left - realx;
        		// Each filler takes a slot of labelWidth and sits centered in an equal share:
        		// dw=200 with labelWidth 90 gives 2 items at realx+50 and realx+150.
        		int itemsInGap = (int)Math.floor(dw / labelWidth);
        		for (int j = 0; j < itemsInGap; j++) {
        			float x = realx + (j + 0.5f) / itemsInGap * dw;
    				float rx = (x - sideMargin) / w * 24;
    				if (rx < 0) {
    		    			Log2.error("TemperatureLayer, rhour < 0");
    		    		}
	    			DateUtils.setRealHour(hour, rx);
	    			
	    			// Converts the local hour to GMT milliseconds by subtracting the zone offset,
	    			// since the forecast lookup is by GMT.
	    			long refTm = hour.getTime() - (long)(3600000f * timezone);
	    			int forecastTempIX = forecast.findForecastPointIndexForGmtMs(refTm);
	    			if (forecastTempIX != -1) {
	    				WeatherPoint tp = forecast.forecastPoints.get(forecastTempIX);
	    				if (tp != null) {
	    					temp.setNumber(tp.getWeather().temperature);
	    					if (tp.getNext() != null) {
	    						long startMs = tp.getStart().getTime();
	    						long endMs = tp.getEnd().getTime();
			    				
			    				// Fraction through this point's interval, e.g. 13:00 in a 12:00 to
			    				// 15:00 point gives 1/3, blended toward the next point's
			    				// temperature.
			    				float t = (float)(refTm - startMs) / (endMs - tp.getStart().getTime());
	    						temp.interpolate(tp.getNext().getWeather().temperature, t);
	    						lastT = temp.getValue();
			    			} else {
			    				lastT = tp.getWeather().temperature.getValue();
			    			}
	    					
	    				}
	    				TemperatureItem sortedItem = new TemperatureItem(rx, lastT);
	    				// Inserted before the current min/max item so the list stays sorted; indx
	    				// tracks that item's position.
	    				minMaxItems.add(indx, sortedItem);
		    			indx++;
	    			}
        		}
        		// Steps past the min/max item this gap ended at.
        		indx++;
        }
	    layoutItems(minMaxItems);
	}

	private void layoutItems(ArrayList<TemperatureItem> items) {
		boolean rtl = myHost.supportsRtl && RsLocale.rtl;
		
		// Hides all existing labels first so ones left over from a longer earlier list stay
		// hidden; every child is assumed to be a TextField.
		int count = children.size();
		float sideMargin = myHost.sideMargin;
		float w = getWidth() - myHost.sideMargin * 2;
		for(int i = 0; i < count; i++) {
			TextField item = (TextField)getChildAt(i);
			item.setVisible(false);
		}
		int itemLen = items.size();
		for(int i = 0; i < itemLen; i++) {
			TemperatureItem sourceItem = items.get(i);
			String name = "txt_" + i;
			// Labels are reused by the position name txt_i and created only when missing.
			TextField item = (TextField)getChildByName(name);
				
				float temperature = sourceItem.temperature;
				if (Float.isNaN(temperature)) {
					if (item != null) item.setVisible(false);
				} else {
					String temperatureString = ModelProvider.getInstance().formatValue("temperature", temperature, false);
            		// Appends a degree sign only when the unit system's formatting lacks one.
            		if(!ModelProvider.getInstance().getUnitSystem().hasDegreeSign()) {
            			temperatureString += "\u00B0";
            		}
					if (item == null) {
            			item = new TextField(fontStyle);
            			item.name = name;
            			item.setText(temperatureString);
            			addChild(item);
					} else {
						item.setText(temperatureString);
						item.setVisible(true);
					}
					
					item.setColor(myColor);
					// Centers the text on the item's hour position, floored to a whole pixel.
					float x = (float)(sideMargin + Math.floor(sourceItem.realHour / 24 * w - item.getTextWidth() / 2));
					// Right-to-left mirrors the position across the layer width.
					item.setX(rtl ? getWidth() - x - item.getTextWidth() : x);
				}
		}
	}
	
	/**
	 * Live mode limits the range to the rest of today; otherwise the whole selected day's range is
	 * used.
	 */
	public TemperaturePointRange findForecastTemperatureRange() {
		MomentModel momentModel = myHost.getMomentModel();
		TemperaturePointRange range;
		if (myHost.getMoment().isLive()) {
			range = findTodayForecastTemperatureRange();
		} else {
			momentModel.day.apply();
			range = momentModel.day.getTemperatureRange();
		}
		return range;
	}
	
	private TemperaturePointRange findTodayForecastTemperatureRange() {
		MomentModel momentModel = myHost.getMomentModel();
		Moment moment = myHost.getMoment();
		float timeZone = moment.getTimeZone();
		Date now = DateUtils.now(timeZone);
		Date today = moment.getLocalDate();
		Date from = DateUtils.copy(now);
		DateUtils.localToGmt(from, timeZone);
		// Starts the range after now plus the current-weather advantage radius, matching where the
		// labels begin.
		long min0 = from.getTime() + (long)(3600000f * Weather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS);
		from.setTime(min0);
		Date to = DateUtils.copy(today);
		DateUtils.setRealHour(to, 23);
		DateUtils.localToGmt(to, timeZone);
		TemperaturePointRange result = null;
		// Leaves null when that start is already past 23:00 local today.
		if (from.getTime() < to.getTime()) {
			momentModel.day.apply();
			result = momentModel.day.findForecastTemperatureRangeGmtForGmtRange(from, to);
			if (result != null) {
				// Converts the GMT-based range back to local time, which the hour positions use.
				result.toLocalTime(timeZone);
			}
		}
		return result;
	}

	@Override
	public void setColor(int color) {
		// Skips recoloring when unchanged; new labels get the color in layoutItems.
		if (myColor == color) return;
		myColor = color;
		int count = children.size();
		for(int i = 0; i < count; i++) {
			TextField item = (TextField)getChildAt(i);
			item.setColor(myColor);
		}
	}
}
