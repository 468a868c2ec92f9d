/*
 * Describes one weather fetch: the location, the kind of data ("current" or "forecast"), an
 * optional provider and station, cache-bypass flags and extra parameters. The constructor
 * normalizes the location id and looks up the location's info. When the info's resolved ICAO code
 * differs from the server's, it stores that code as an "icao" parameter so the request carries the
 * override.
 */
package yo.lib.model.weather;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Log2;
import rs.lib.util.ObjectUtils;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;

public class WeatherRequest {
    public String locationId;
    public String requestId;
    public String providerId;
    public String stationId;
    public static final String CURRENT = "current";
    public static final String FORECAST = "forecast";
    /**
     * Wildcard request id; the manager's provider lookups map it to null because it is neither
     * "current" nor "forecast".
     */
    public static final String ALL = "*";
    public static final String PROVIDER_DEFAULT = "default";
    public static final String PROVIDER_FORECA = "foreca";
    public static final String PROVIDER_FORECA_NOWCASTING = "foreca-nowcasting";
    public static final String PROVIDER_METAR = "metar";
    public static final String PROVIDER_METNO = "yrno";
    public static final String PROVIDER_OWM = "owm";
    public static final String PROVIDER_NWS = "nws";
    public static final String PROVIDER_WUNDERGROUND = "wunderground";
    public String clientItem;
    public boolean background;
    /**
     * By default the HTTP cache is bypassed, while the server cache and the local weather cache
     * are still used.
     */
    public boolean ignoreHttpCache = true;
    public boolean ignoreServerCache = false;
    public boolean ignoreLocalCache = false;
    public Map<String, String> params;
    /**
     * A mutable list, so code that changes it changes it for every user of this constant.
     */
    public static final List<String> WEATHER_REQUESTS = new ArrayList(Arrays.asList(new String[]{"current", "forecast"}));

    /**
     * Builds strings such as "loc/current/metar, stationId=X", adding the provider, station,
     * server-cache flag and a params block only when they are set.
     */
    public String toString() {
        String r = this.locationId + "/" + this.requestId;
        if (this.providerId != null) {
            r = r + "/" + this.providerId;
        }

        if (this.stationId != null) {
            r = r + ", stationId=" + this.stationId;
        }

        if (this.ignoreServerCache) {
            r = r + ", ignoreServerCache=" + this.ignoreServerCache;
        }

        String src = Log2.formatMap(this.params);
        if (src != null && !"".equals(src)) {
            r = r + "\nparams...\n" + src;
        }

        return r;
    }

    public WeatherRequest(String locationId, String weatherRequestID) {
        locationId = LocationUtil.normalizeId(locationId);
        this.locationId = locationId;
        this.requestId = weatherRequestID;
        this.providerId = null;
        this.stationId = null;
        this.params = new HashMap();
        LocationInfo li = LocationInfoCollection.geti().get(locationId);
        if (li != null) {
            // With no resolved ICAO code, the constructor logs a stack trace and returns with
            // params left empty.
            if (li.getResolvedIcao() == null) {
                Log2.logError("icao is null for id=" + locationId + ", trace...\n" + ObjectUtils.stackTrace());
                return;
            }

            ServerLocationInfo sli = li.getServerInfo();
            // The "icao" parameter is added only when the resolved code differs from the server's
            // code, so matching codes add nothing.
            if (!li.getResolvedIcao().equals(sli.getIcao())) {
                this.params.put("icao", li.getResolvedIcao());
            }
        }

    }
}
