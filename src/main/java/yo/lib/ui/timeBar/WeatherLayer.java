/*
 * Lays out weather icons along the 24-hour width of the time bar for the moment's day. A large
 * icon shows current weather at the present time of day when that day is today, and small icons
 * cover the forecast points in the day's range. Overlaps are settled by importance, repeats are
 * merged, and gaps between kept icons are filled with icons sampled from the forecast. Icons are
 * children reused by name (icon_live, icon_0, icon_1, …); each layout first hides every child and
 * then shows only what it places. Layout reruns while on stage when the location's whole state,
 * weather or info changes, and visible icons are mirrored for RTL at the end.
 */
package yo.lib.ui.timeBar;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.Log2;
import rs.lib.gui.UiControl;
import rs.lib.event.EventMessage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.MovieClipFactory;
import rs.lib.locale.RsLocale;
import rs.lib.time.DateUtils;

import yo.lib.YoStageContext;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.weather.WeatherIcon;

public class WeatherLayer extends UiControl {

	private TimeBar myHost;
	private MovieClipFactory mySmallWeatherIconMc;
	private MovieClipFactory myLargeWeatherIconMc;

	/**
	 * Suffix for the next icon_N name; requestForecastIcon increments it and the forecast pass
	 * resets it to 0.
	 */
	private int myIconIndex = 0;

	private EventListener onLocationChange = new EventListener() {
		public void onEvent(Event e) {
			LocationDelta d = (LocationDelta) ((EventMessage) e).data;
			if (d.all || d.weather != null || d.info) {
				invalidateAll();
			}
		}
	};

	/**
	 * When true, overlap hiding and same-frame merging are skipped so every icon is shown.
	 */
	private boolean myDebugShowAllIcons = false;

	public WeatherLayer(TimeBar host) {
		myHost = host;
		name = "weatherLayer";
		mySmallWeatherIconMc = new MovieClipFactory(YoStageContext.getInstance().assets.get("weather_icons"));
		myLargeWeatherIconMc = new MovieClipFactory(YoStageContext.getInstance().assets.get("weather_icons_large"));
	}

	protected void doDispose() {
		mySmallWeatherIconMc.dispose();
		mySmallWeatherIconMc = null;
		myLargeWeatherIconMc.dispose();
		myLargeWeatherIconMc = null;
	}


	protected void doStageAdded () {
		super.doStageAdded();
		// The listener is attached only while on stage, and invalidateAll catches up on data that
		// changed while detached.
		myHost.getLocation().onChange.add(onLocationChange);
		invalidateAll();
	}
	
	protected void doStageRemoved () {
		myHost.getLocation().onChange.remove(onLocationChange);
		super.doStageRemoved();
	}


	protected void doLayout() {
        float defaultPpi = stage.getRenderer().dpiScale;
        float gap = 2 * defaultPpi;
        float iconSize = 25 * defaultPpi;
        float hoursInDay = 24;
        long t = System.currentTimeMillis();

        // Every child is treated as a WeatherIcon and hidden, so icons unused in this pass stay
        // hidden.
        int n = children.size();
        for (int i = 0; i < n; i++) {
            WeatherIcon icon = (WeatherIcon)children.get(i);
            icon.setVisible(false);
        }

        setHeight(iconSize);
        float timeZone = myHost.getMoment().getTimeZone();
        Date moment = myHost.getMoment().getLocalDate();
        Date shiftedNow = DateUtils.getShiftedNow(timeZone);
		boolean isToday = DateUtils.daysBetween(shiftedNow, moment) == 0;
		// Here "live" means the moment falls on today, not that the moment itself is live.
		boolean isLive = isToday;

		float currentIconX = Float.NaN;
        if (isLive) {
            WeatherIcon icon = requestLiveIcon();
            Date now = DateUtils.getNow();
            boolean isNight = myHost.getLocation().isNightAtGmt(now);
            icon.selectWeather(myHost.getLocation().weather.current.weather, isNight);
			float hoursOfDay = DateUtils.getHoursOfDay(shiftedNow);
			// Hours of the shifted now map linearly onto the width, e.g. 18:00 on a 960 px layer
			// gives 720, and the icon sits centred there, less the 2 dp gap.
			float localX = hoursOfDay / hoursInDay * getWidth();
			currentIconX = localX;
			icon.setX((float)Math.floor(localX - gap - icon.getWidth() / 2));
			icon.setY(0);
		}

		ForecastWeather forecastWeather = myHost.getLocation().weather.forecast;
		ArrayList<WeatherPoint> forecastPoints = forecastWeather.forecastPoints;
		Date gmt = myHost.getMoment().getLocalDate();
		float gmtShift = DateUtils.getLocalMillis(gmt);

		int startIndex = -1;
		int endIndex = -1;
		Date now;
		// When live, forecasting starts at the point after the one containing now, since the live
		// icon already covers the current weather.
		if (isLive) {
			now = DateUtils.getNow();
			startIndex = forecastWeather.findForecastPointIndexForGmt(now);
			if (startIndex != -1) {
				startIndex++;
			}
		} else {
			now = gmt;
			now = DateUtils.copyDate(now);
			// For another day, the range starts at the point containing the moment's local date
			// shifted back by the time zone.
			now = DateUtils.removeHourOffset(now, timeZone);
			startIndex = forecastWeather.findForecastPointIndexForGmt(now);
		}
		
		// The range ends at the point containing the same instant one day (86400000 ms) later.
		gmt.setTime(gmt.getTime() + 86400000L);
		endIndex = forecastWeather.findForecastPointIndexForGmt(DateUtils.removeHourOffset(gmt, timeZone));
		
		// If only one end is found, the other is clamped: a missing start becomes 0, and a missing
		// end becomes the last point. If start is still missing, no forecast icons are drawn.
		if (startIndex == -1 && endIndex != -1) {
			startIndex = 0;
		} else if (startIndex != -1 && endIndex == -1) {
			endIndex = forecastPoints.size() - 1;
		}

		if (startIndex == -1) return;
		
		myIconIndex = 0;
		// pre is the last settled icon, next is the icon for the current point, and preNext is an
		// icon still waiting to be settled between them.
		WeatherIcon pre = null;
		WeatherIcon preNext = null; // in case of blending pre and next is appeared
		WeatherIcon next = null;
		boolean preNextUsed = false;

		
		for (int i = startIndex; i <= endIndex; i++) {
			WeatherPoint wfp = forecastPoints.get(i);
			// A start in 1970 is treated as a failed date parse and aborts the layout.
			if (wfp.getStart().getYear() == 1970) throw  new RuntimeException("parseIsoDateAndTime() produced 1970 year");
			// Point times become x: (start + time-zone hours in ms − gmtShift) / 3.6e6 gives
			// hours, then /24 × width. A point 6 hours in on a 960 px layer lands at 240; points
			// that began earlier are clamped to 0.
			float wfpStart = wfp.getStart().getTime() + timeZone * 3.6E06F;
			float start = (wfpStart - gmtShift) / 3.6E06F;
			start /= hoursInDay;
			start *= getWidth();
			float end = (wfp.getEnd().getTime() + timeZone * 3.6E06F - gmtShift) / 3.6E06F;
			end /= hoursInDay;
			end *= getWidth();

			if (start < 0) start = 0;
			
			boolean isNight = myHost.getLocation().isNightAtGmt(wfp.getStart());
			next = requestForecastIcon();
			next.selectWeather(wfp.getWeather(), isNight);

			boolean isSameFrame = false;
			if (pre != null && next.frameIndex == pre.frameIndex) {
				isSameFrame = true;
			}

			// Any point starting less than the advantage radius right of the live icon, or left of
			// it, is pushed to live x + radius. For example, a 3-hour radius on 960 px is 120 px.
			if (!Float.isNaN(currentIconX)) {
				float curentWeatherAdvantageRadius = Weather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS  / hoursInDay * getWidth() ;
                if (start - currentIconX < curentWeatherAdvantageRadius) {
                    // cosmetic correction to only save one icon
                    start = currentIconX + curentWeatherAdvantageRadius;
                }
			}

			next.setX((int)(start - next.getWidth() / 2));
			next.setY((int)(2 * defaultPpi));

			// Overlap tests shrink each icon by this padding on both sides.
			float offset = 4 * defaultPpi;

			// Once two forecast icons exist, and if the first point in range began before now, the
			// pending icon is pulled left so its padded right edge meets next's padded left edge.
			if (myIconIndex == 2) {
				// second icon, provide rename
				String newName = "icon_" + (myIconIndex - 2);
				name = newName;
				WeatherPoint pfp = forecastPoints.get(startIndex);

				boolean before = pfp.getStart().getTime() < now.getTime();
				if (before) {
					if (preNext.getX() + preNext.getWidth() - offset > next.getX() + offset) {
						preNext.setX((int)(next.getX() + offset - (preNext.getWidth() - offset)));
					}
				}
			}

			float overlapWidth = 0;
			// Overlap is measured against the pending icon if there is one, else against pre; a
			// positive value means the padded edges cross.
			WeatherIcon cornerStone = preNext;
			if (cornerStone == null) cornerStone = pre;
			if (cornerStone != null) {
				float preRight = cornerStone.getX() + cornerStone.getWidth() - offset;
				float nextLeft = next.getX() + offset;
				overlapWidth = preRight - nextLeft;
			}

			boolean isOverlapping = overlapWidth > 0 && !myDebugShowAllIcons;
			if (isOverlapping) {
				int importance = WeatherIcon.getImportanceIndex(next.frameIndex);
				int preImportance = WeatherIcon.getImportanceIndex(cornerStone.frameIndex);
				// A less important earlier icon simply gives way to the new one.
				if (preImportance < importance) {
					// ignore low rate weather conditions
					cornerStone.setVisible(false);
					preNextUsed = false;
				} else {

					float width = next.getWidth() - 2 * offset;
					float axisWidth = width / 2;
					boolean columnBehind = overlapWidth > axisWidth;
					// This path runs only with equal importance, since the outer else already
					// ensures preImportance ≥ importance. It also needs the overlap to exceed half
					// the padded width and a pending icon to be in use.
					if (columnBehind && preNextUsed && preImportance <= importance) {
						if (isSameFrame) {
							next.setVisible(false);
							if (preNext != null) {
								next = preNext;       // show similar icons only once
								preNext = null;
							} else {
								next = null;
								preNextUsed = false;    // exclude unnecessary actions
							}
						} else {
							// blend currentIcon and next
							if (preNext != null) {
								preNext.setVisible(false);
								if (next.getX() + offset < cornerStone.getX() + offset) {
									next.setX(cornerStone.getX() - offset);
								} else {
									preNextUsed = false;
								}
							} else {
								preNextUsed = false;
							}
						}
					} else {
						// Otherwise next is moved right so the padded edges just touch, and it
						// becomes a pending icon.
						next.setX(cornerStone.getX() + cornerStone.getWidth() - 2 * offset);
						preNextUsed = true;
					}
				}
			} else {
				preNextUsed = false;
			}

            // A visible pending icon is settled: the gap after pre is filled with sampled icons,
            // and it becomes the new pre.
            if (preNext != null && preNext.isVisible()) {
                fillForecastIcons(pre, preNext.getX() + offset);
                pre = preNext;
            }
            // Consecutive icons with the same frame collapse into pre, which keeps the larger
            // precipitation chance when both are known.
            if (pre != null && next != null && next.isVisible() && pre.frameIndex == next.frameIndex && !myDebugShowAllIcons) {
                // 2 sequential similar weather items merge here
                float preProb = pre.getPrecipitationChance();
                float nextProb = next.getPrecipitationChance();
                if (!Float.isNaN(nextProb) && !Float.isNaN(preProb)) {
                    if (nextProb > preProb) {
                        pre.setPrecipitationChance(nextProb);
                    }
                }
                next.setVisible(false);
                preNextUsed = false;
                preNext = null;
            } else {
                preNext = next;
            }


            // After the last point, icons are filled up to the point's end x, capped at half an
            // icon past the layer's right edge.
            if (i == endIndex) {
				if (pre != null) {
					float fillWidth = Math.min(end, getWidth() + pre.getWidth() / 2);
					if (preNext != null && preNext.isVisible()) {
						fillForecastIcons(pre, preNext.getX() + offset);
						fillForecastIcons(preNext, fillWidth, true);
					} else {
						fillForecastIcons(pre, fillWidth, true);
					}
				}
            }
        }

        if (myHost.supportsRtl && RsLocale.rtl) {
			int n2 = children.size();
			for (int i = 0; i < n2; i++) {
				WeatherIcon icon = (WeatherIcon)children.get(i);
				if (!icon.isVisible()) continue;
				// Mirrors each visible icon: x' = width − x − iconWidth, e.g. width 960, x 100,
				// icon 50 gives 810.
				icon.setX(getWidth() - icon.getX() - icon.getWidth());
			}
		}

        if (Log2.profile) Log2.log("WeatherLayer.doLayout() ms=" + (System.currentTimeMillis() - t));
    }

    private WeatherIcon requestLiveIcon() {
        // Sets the layer's name field to the icon name and looks up that child; the large icon is
        // created once and then reused.
        name = "icon_live";
        WeatherIcon icon = (WeatherIcon) getChildByName(name);
        if (icon == null) {
            icon = new WeatherIcon(myLargeWeatherIconMc.create());
            icon.name = name;
            addChild(icon);
        }
        icon.setAlpha(1);
        return icon;
    }

    private WeatherIcon requestForecastIcon() {
        // Each call uses up the next icon_N name, creating the small icon only the first time, and
        // returns it visible at 0.9 alpha.
        name = "icon_" + myIconIndex;
        myIconIndex++;
        WeatherIcon icon = (WeatherIcon) getChildByName(name);
        if (icon == null) {
            icon = new WeatherIcon(mySmallWeatherIconMc.create());
            icon.name = name;
            addChild(icon);
        }
        icon.setVisible(true);
        icon.setAlpha(0.9f);

        return icon;
    }

	private void fillForecastIcons (WeatherIcon from, float to) {
        fillForecastIcons(from, to, false);
    }

    /**
     * @param to X coordinate, where stream is finished
     * @param onLastBlock the last block, should be filled to the end
     */
    private void fillForecastIcons (WeatherIcon from, float to, boolean onLastBlock) {
        // The count is floor(available / (2.5 × padded width)), capped at 4. Leftover space is
        // split into n + 1 gaps, or n gaps on the last block so the row runs up to the target.
        // Each icon takes the forecast point found at the time its x maps to.
        if (from == null) return;
        // A NaN target would make every position NaN, so the fill is abandoned with an error log.
        if (Float.isNaN(to)) {
            Log2.error("endX is Float.NaN");
            return;
        }

        float defaultPpi = stage.getRenderer().dpiScale;
        float padding = 4 * defaultPpi;

		float availableWidth = 0;
        float itemWidth = from.getWidth();
		float fromEdge = from.getX() + itemWidth - padding;
		float toEdge = to;
		itemWidth = itemWidth - 2 * padding;
		availableWidth = toEdge - fromEdge;
		// For example, 300 px available with a 40 px padded width gives floor(300 / 100) = 3
		// icons, leaving 180 px, so the gaps are 45 px, or 60 px on the last block.
		int n = (int) Math.floor(availableWidth / (1.5f * itemWidth + itemWidth));

		if (n > 4) n = 4;
		float leftoverWidth = availableWidth - itemWidth * n;
		float gap = leftoverWidth / (n + 1);
		if (onLastBlock) {
			gap = leftoverWidth / (n + 0);
		}


		float itemX = fromEdge + gap;
        ForecastWeather forecastWeather = myHost.getLocation().weather.forecast;

        for (int i = 0; i < n; i++) {
			float x = i * (itemWidth + gap) + itemX;
			Date at = createGmtForX(x);
			WeatherPoint fp = forecastWeather.findForecastPointForGmt(at);
			boolean isNight = myHost.getLocation().isNightAtGmt(at);

			WeatherIcon icon = requestForecastIcon();
            // A missing point throws only in debug builds; otherwise the icon keeps whatever frame
            // and position it already had.
            if (fp == null) {
				if (Log2.debug) {
					throw new RuntimeException("fp is null, gmt=" + at + ", x=" + x + ", i=" + i + ", n=" + n + ", availableWidth=" + availableWidth);
				}
			} else {
                icon.selectWeather(fp.getWeather(), isNight);

                icon.setX(x);
                icon.setY(from.getY());
            }
        }
    }

    /**
     * @return gmt date
     */
    private Date createGmtForX (float x) {
		// Maps x to time as the moment's local date + x / width × 86,400,000 ms, then removes the
		// time-zone offset, e.g. x = width / 2 is 12 hours in.
		float timeZone = myHost.getMoment().getTimeZone();
		Date gmt = myHost.getMoment().getLocalDate();
		long millis = gmt.getTime() + (long) (8.64E07F * x / getWidth());
		gmt.setTime(millis);
		Date localDate = DateUtils.removeHourOffset(gmt, timeZone);
		return localDate;
	}

	public void setDebugShowAllIcons (boolean value) {
		// Layout is requested only when the value actually changes.
		if (myDebugShowAllIcons == value) return;
		myDebugShowAllIcons = value;
		invalidate();
	}

	/**
	 * Set it true to debug overlay logic.
	 * MUST be false by default
	 */
	public boolean isDebugShowAllIcons () {
		return myDebugShowAllIcons;
	}

}
