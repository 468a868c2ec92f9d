/*
 * Holds one location: data from the server plus local overrides such as name, ICAO, landscape,
 * provider ids, season and station, and the getters prefer an override over the server value.
 * Setters do not notify right away; they flag a pending delta made lazily by requestDelta(), and
 * apply() later sends that delta as one "change" event on onChange and clears it, so callers can
 * change several fields and then call apply() once. readJson and writeJson keep the overrides next
 * to a nested "server" object. Country id and traffic side are derived from the server path and
 * cached once resolved.
 */
package yo.lib.model.location;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventMessage;
import rs.lib.event.EventTarget;
import rs.lib.geo.EarthPosition;
import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtils;
import rs.lib.util.ObjectUtils;

import yo.lib.model.location.climate.SeasonMap;

public class LocationInfo extends EventTarget {

	/**
	 * Server-side data that most getters read from; readJson creates it when the constructor got
	 * null, and isComplete() reports whether it is present.
	 */
	private ServerLocationInfo myServerInfo;
	private String myName;
	private String mySeasonId;
	private String myForecastProviderId;
	private String myCurrentProviderId;
	private String myLandscapeId;
	private boolean myIsAutoDetected;
	/**
	 * Reference station info
	 */
	private StationInfo myStationInfo;
	/**
	 * ICAO code, primarily used in aviation and other avi-related info systems
	 */
	private String myIcao;
	/**
	 * 1 - left-hand traffic, 2 - right-hand traffic, 0 - not resolved yet
	 */
	private int myTrafficSide;
	/**
	 * Cache filled by getCountryId() from the path; once set it is never recomputed, even if the
	 * server path changes later.
	 */
	private String myCountryId;
	private boolean myIsDemo = false;
	/**
	 * Receives one "change" event per apply() call, carrying the accumulated LocationInfoDelta as
	 * its payload.
	 */
	public EventDispatcher onChange;
	/**
	 * Pending changes, dispatched on apply()
	 */
	private LocationInfoDelta myDelta;

    
    public LocationInfo(ServerLocationInfo myServerInfo) {
    	this.myServerInfo = myServerInfo;
		this.onChange = new EventDispatcher();
	}

	public synchronized ServerLocationInfo getServerInfo() {
		return myServerInfo;
	}

	public synchronized boolean isComplete() {
		return myServerInfo != null;
	}

	public synchronized String getId() {
		return myServerInfo.getId();
    }

	/**
	 * Only changes the flag; it does not mark the delta, so apply() will not report this change.
	 */
	public synchronized void setIsAutoDetected(boolean value) {
		if (myIsAutoDetected == value) return;
		myIsAutoDetected = value;
	}
	
	public synchronized boolean isAutoDetected() {
		return myIsAutoDetected;
	}

    public synchronized String getName() {
		// A local name override wins; with none set, the server name is used.
		if (myName != null) return myName;
		return myServerInfo.getName();
	}
    
    public synchronized void setName(String value) {
    	myName = value;
		requestDelta().all = true;
	}

	public synchronized void setIcao(String value) {
		myIcao = value;
		requestDelta().all = true;
	}
	
	/**
	 * Unlike getIcao(), this falls back to the server ICAO when no override is set.
	 */
	public synchronized String getResolvedIcao() {
		if (myIcao != null) return myIcao;
		return myServerInfo.getIcao();
	}

	public synchronized String getIcao() {
		return myIcao;
	}

	public synchronized String getPath() {
		return myServerInfo.getPath();
	}
	
    public synchronized String getYrnoPath() {
    	return myServerInfo.getYrnoPath();
    }

    public synchronized EarthPosition getEarthPosition() {
    	return myServerInfo.getEarthPosition();
    }

    public synchronized float getTimeZone() {
    	return myServerInfo.getTimeZone();
    }

	public synchronized SeasonMap getSeasonMap() {
		return myServerInfo.getSeasonMap();
	}
	
    public synchronized void setLandscapeId(String value) {
		myLandscapeId = value;
		requestDelta().all = true;
	}
	
	@Nullable
    public synchronized String getLandscapeId() {
		// A local landscape id is returned as given, while a server id is turned into a URL under
		// a fixed host, e.g. server id "abc" gives a value ending in "/l/abc".
		if (myLandscapeId != null) return myLandscapeId;
		String landscapeId = myServerInfo.getLandscapeId();
		
		if (landscapeId != null) {
			return "http://landscape.example" + String.format("/l/%s", landscapeId);
		}

		return null;
    }
	
	public synchronized Date getTime() {
		// A NaN time zone means the zone is unknown, so null is returned instead of a shifted
		// time.
		float timeZone = myServerInfo.getTimeZone();
		
		// Shifts the current time by the zone's hour offset, which may be fractional.
		return Float.isNaN(timeZone) ? null : DateUtils.applyHourOffset(new Date(), timeZone);
	}
	
    public synchronized String getCountryId() {
		if (myCountryId != null) return myCountryId;
		// The country id is the path text before the first "/", e.g. path "100/200/300" gives
		// "100"; a null path or one with no "/" logs an error and returns null without caching, so
		// later calls try again.
		int i = getPath() != null ? getPath().indexOf("/") : -1;
		if (i == -1) {
			Log2.error("LocationInfo.getCountryId(), country id missing");
			return null;
		}
		myCountryId = getPath().substring(0, i);
		return myCountryId;
	}

	public synchronized boolean isUsa() {
		return ObjectUtils.equal(getCountryId(), "6252001");
	}

	public synchronized boolean isCis() {
		String countryId = getCountryId();
		// True when the country id equals any of three fixed ids or when isUkraine() holds.
		return ObjectUtils.equal(countryId, "2017370") || isUkraine() || ObjectUtils.equal(countryId, "630336") || ObjectUtils.equal(countryId, "1522867");
	}
	
	public boolean isUkraine() {
		return ObjectUtils.equal(getCountryId(), "690791");
	}

    public synchronized void setCurrentProviderId(String id) {
		// Setting the same value again leaves the delta untouched, so no change event follows.
		if (ObjectUtils.equal(myCurrentProviderId, id)) return;
		myCurrentProviderId = id;
		requestDelta().all = true;
    }
    
    public synchronized String getCurrentProviderId() {
		return myCurrentProviderId;
    }
    
    public synchronized void setForecastProviderId(String id) {
    	if (ObjectUtils.equal(myForecastProviderId, id)) return;
		myForecastProviderId = id;
		requestDelta().all = true;
    }
    
    public synchronized String getForecastProviderId() {
		return myForecastProviderId;
    }
    
    /**
     * Maps the type string to one of the two provider ids; any other type, null included, gives
     * null.
     */
    public String getProviderId(String providerType) {
    	if ("current".equals(providerType)) {
    		return getCurrentProviderId();
    	} else if ("forecast".equals(providerType)) {
    		return getForecastProviderId();
    	}

    	return null;
    }
    
    public String getSeasonId() {
    	return mySeasonId;
    }
    
    public void setSeasonId (String value) {
    	if (ObjectUtils.equal(mySeasonId, value)) return;
    	mySeasonId = value;
    	requestDelta().all = true;
    }

    public StationInfo getStationInfo() {
    	return myStationInfo;
    }
    
    public void setStationInfo(StationInfo value) {
    	// Compares by reference, so an equal but different StationInfo still counts as a change;
    	// this flags only the stationInfo part of the delta, not all.
    	if (myStationInfo == value) return;
    	myStationInfo = value;
		requestDelta().stationInfo = true;
    }

	
	public int getTrafficSide() {
		// 0 means not resolved yet; once resolved, the value stays cached for good.
		if (myTrafficSide != 0) return myTrafficSide;
		String c = LocationUtil.idToNumber(getCountryId());
		// Defaults to right-hand traffic (2) and switches to left-hand (1) only when the country
		// number is in LEFT_HAND_TRAFFIC_COUNTRIES.
		myTrafficSide = 2;
		if (Arrays.asList(LocationConstants.LEFT_HAND_TRAFFIC_COUNTRIES).contains(c)) {
			myTrafficSide = 1;
		}
		return myTrafficSide; 
	}

	public boolean isDemo() {
		return myIsDemo;
	}

	/**
	 * Like setIsAutoDetected, this does not mark the delta.
	 */
	public void setDemo(boolean value) {
		if (myIsDemo == value) return;
		myIsDemo = value;
	}
	
	public void apply() {
		// With no pending changes, nothing is dispatched.
		if (myDelta == null) return;
		EventMessage e;
		// The delta is taken and cleared under the lock, but dispatched outside it, so listeners
		// can call back into this object; changes made during dispatch build a new delta.
		synchronized (this) {
			e = new EventMessage("change", myDelta);
			myDelta = null;
		}
		this.onChange.dispatch(e);
	}
	
	/**
	 * Returns the same pending delta until apply() clears it, so flags from several setters add up
	 * into one event.
	 */
	public synchronized LocationInfoDelta requestDelta() {
		if (myDelta == null) {
			myDelta = new LocationInfoDelta();
		}
		return myDelta;
	}


    public synchronized boolean readJson(JSONObject json) {
    	// Returns false as soon as the server part fails to read, before any local field is
    	// touched, so on failure the overrides keep their old values.
    	if (myServerInfo == null) myServerInfo = new ServerLocationInfo();
		JSONObject server = (JSONObject)JsonUtil.getValue(json, "server", false);
		if (!myServerInfo.readJson(server)) {
			return false;
		}
		myIsAutoDetected = JsonUtil.getBoolean(json, "auto", false);
    	myName = JsonUtil.getString(json, "name");
    	myIcao = JsonUtil.getString(json, "icao");
    	myLandscapeId = JsonUtil.getString(json, "landscape");
    	myCurrentProviderId = JsonUtil.getString(json, "currentProviderId");
    	myForecastProviderId = JsonUtil.getString(json, "forecastProviderId");
    	mySeasonId = JsonUtil.getString(json, "seasonId");
		myIsDemo = JsonUtil.getBoolean(json, "demo", false);
		myStationInfo = StationInfo.fromJson(JsonUtil.getJSONObject(json, "station"));
		// Everything is flagged as changed, but listeners hear of it only once the caller calls
		// apply().
		requestDelta().all = true;
    	return true;
    }
    
    public synchronized void writeJson(JSONObject json) {
		JSONObject server = (JSONObject)JsonUtil.getValue(json, "server", true);
		myServerInfo.writeJson(server);
    	// "auto" is written only when true, and as the string "true"; "demo" is always written.
    	if (myIsAutoDetected) JsonUtil.putString(json, "auto", "true");
    	JsonUtil.putString(json, "name", myName);
    	JsonUtil.putString(json, "icao", myIcao);
    	JsonUtil.putString(json, "landscape", myLandscapeId);
    	JsonUtil.putString(json, "currentProviderId", myCurrentProviderId);
    	JsonUtil.putString(json, "forecastProviderId", myForecastProviderId);
    	JsonUtil.putString(json, "seasonId", mySeasonId);
		JsonUtil.putBoolean(json, "demo", myIsDemo);
		// The "station" object is written only when station info exists.
		if (myStationInfo != null) {
			JSONObject station = JsonUtil.getOrCreateObject(json, "station");
			myStationInfo.writeJson(station);
		}
    }


	@Override
    public synchronized String toString() {
    	StringBuilder s = new StringBuilder();
    	s.append("name  \"");s.append(getName());s.append("\"\n");
    	s.append("coordinates=");s.append(getEarthPosition());s.append("\n");
    	s.append("timeZone=");s.append(getTimeZone());s.append("\n");
    	s.append("sm=");s.append(getSeasonMap());s.append("\n");
    	s.append("path=");s.append(getPath());s.append("\n");
    	s.append("server.digest=");s.append(getServerInfo().getDigest());s.append("\n");
    	String value = getLandscapeId();
    	if (value != null) {
        	s.append("landscape=");s.append(getLandscapeId());s.append("\n");
    	}
    	value = myCurrentProviderId;
    	if (value != null) {
        	s.append("currentProviderId=");s.append(myCurrentProviderId);s.append("\n");
    	}
    	value = myForecastProviderId;
    	if (value != null) {
        	s.append("forecastProviderId=");s.append(myForecastProviderId);s.append("\n");
    	}
    	ServerLocationInfo.LandscapeItem[] landscapes = myServerInfo.getLandscapeItems();
    	if (landscapes != null) {
    		s.append("landscapes\n");
    		for (ServerLocationInfo.LandscapeItem d : landscapes) {
    	    	s.append("\n\tlandscape id=" + d.shortId +", name=" + d.name);
    		}
    	}
        return s.toString();
    }
}
