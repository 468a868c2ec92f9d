/*
 * Keeps one shared, process-wide map of LocationInfo objects by location id, reached through the
 * lazily created geti() singleton. The map is seeded with one built-in location and never loses
 * the default id. Server data parsed from JSON or XML either updates the existing entry and fires
 * its change event, or creates a new entry and adds it, which dispatches "added". Ids with a "gn:"
 * prefix are stored without it.
 */
package yo.lib.model.location;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventTarget;
import rs.lib.json.JsonUtil;
import rs.lib.util.ObjectUtils;
import rs.lib.xml.XmlUtil;

/**
 * Collects all loaded locations and keeps them forever, so they can be shared and accessed within this app
 */
public class LocationInfoCollection extends EventTarget {

	private static LocationInfoCollection ourInstance;
	private Map<String, LocationInfo> myMap;
	public EventDispatcher onChange = new EventDispatcher();

    public LocationInfoCollection() {
    	// A second construction is only logged, not prevented; geti() still returns the first
    	// instance.
    	if (ourInstance != null) {
    		Log2.error("LocationInfoCollection() called for the second time");
    	}
    	myMap = new HashMap<String, LocationInfo>();
		put(LocationConstants.OXFORD_INFO);
	}
    
    public synchronized void put(LocationInfo info) {
		if (info == null) {
			Log2.error("LocationInfoCollection.put(), info missing");
			return;
		}
		String id = info.getId();
		if (id == null) throw new RuntimeException("id is null, info...\n" + info);
		// Keys are stored without the "gn:" prefix, so "gn:123" and "123" end up in the same slot
		// and a later put replaces the earlier info.
		if (id.indexOf("gn:") == 0) id = id.substring("gn:".length());
		myMap.put(id, info);
		dispatchEvent(new Event("added"));
	}
    
    public synchronized LocationInfo get(String id) {
    	if (id == null) return null;
    	// Lookups go through idToNumber so that prefixed and plain ids reach the same key.
    	id = LocationUtil.idToNumber(id);
		return myMap.get(id);
	}
    
    public synchronized void remove (String id) {
    	if (id.indexOf("gn:") == 0) id = id.substring("gn:".length());
    	// the default location is never removed
    	if (ObjectUtils.equal(id, "5128581")) return;
    	myMap.remove(id);
    }

    public synchronized LocationInfo readServerInfoFromJson(String json) throws JSONException {
    	return readServerInfoFromJson(new JSONObject(json));
    }
    
    public synchronized LocationInfo readServerInfoFromJson(JSONObject json) {
    	String id = JsonUtil.getString(json, "id");
		if (id == null) throw new RuntimeException("location id is null, json...\n" + JsonUtil.toJsonString(json));
    	id = LocationUtil.normalizeId(id);
		// Works on the singleton from geti(), not necessarily this instance.
		LocationInfo info = geti().get(id);
		
		if (info != null) {
			// An existing entry keeps its local overrides; only its server data is refreshed, and
			// apply() tells its listeners.
			info.getServerInfo().readServerNode(json);
			info.apply();
		}
		else {
			ServerLocationInfo serverInfo = new ServerLocationInfo(json);
			info = new LocationInfo(serverInfo);
			geti().put(info);
		}
		return info;
    }
    
	public synchronized LocationInfo readServerInfo(String xml) {
		Element root = XmlUtil.parse(xml).getDocumentElement();
    	String id = XmlUtil.getAttribute(root, "id");
    	id = LocationUtil.normalizeId(id);
		LocationInfo info = geti().get(id);
		if (info != null) {
			info.getServerInfo().readServerNode(root);
			info.apply();
		}
		else {
			ServerLocationInfo serverInfo = new ServerLocationInfo(root);
			info = new LocationInfo(serverInfo);
			geti().put(info);
		}
		return info;
    }
    
    public static synchronized LocationInfoCollection geti() {
		if (ourInstance == null) ourInstance = new LocationInfoCollection();
		return ourInstance;
	}

    /**
     * Returns a new set, so callers can change it without touching the map.
     */
    public synchronized Set<String> cloneCollectedIds() {
    	Set<String> output = new HashSet<String>();
    	for (String id : myMap.keySet()) {
    		output.add(LocationUtil.normalizeId(id));
    	}
    	return output;
    }


    public void apply() {
    	// Sends a change event with null as payload and no detail on what changed.
    	this.onChange.dispatch(null);
    }
    
    public static synchronized String getDefaultId() {
    	return "5128581";
    }
    
    /**
     * This one should be not used for changing.
     */
	public Map<String, LocationInfo> getMap() {
		return myMap;
	}
    
}
