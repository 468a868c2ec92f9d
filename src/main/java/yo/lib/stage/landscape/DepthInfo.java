/*
 * Holds the depth settings of a landscape: near and far distances in meters, where the horizon
 * starts, the horizon distance and a horizon graph shift. A new instance takes the class defaults,
 * and readJson overwrites each value from a JSON object, falling back to the same defaults for any
 * missing key.
 */
package yo.lib.stage.landscape;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class DepthInfo {
    private static float NEAR_METERS = 300.0f;
    private static float FAR_METERS = 1500.0f;
    /**
     * Never assigned, so it keeps the float default of 0.
     */
    private static float HORIZON_START_DEPTH;
    private static float HORIZON_METERS;
    private static float HORIZON_GRAPH_SHIFT_X;
    private float myNearMeters;
    private float myFarMeters;
    private float myHorizonStartDepth;
    private float myHorizonMeters;
    private float myHorizonGraphShiftX;

    static {
        // NaN is the horizon distance used when the JSON gives no horizonMeters.
        HORIZON_METERS = Float.NaN;
        HORIZON_GRAPH_SHIFT_X = 5000.0f;
    }
    
    public DepthInfo() {
        this.myNearMeters = NEAR_METERS;
        this.myFarMeters = FAR_METERS;
        this.myHorizonStartDepth = HORIZON_START_DEPTH;
        this.myHorizonMeters = HORIZON_METERS;
        this.myHorizonGraphShiftX = HORIZON_GRAPH_SHIFT_X;
    }

    public float getNearMeters() {
        return this.myNearMeters;
    }

    public float getFarMeters() {
        return this.myFarMeters;
    }

    public float getHorizonStartDepth() {
        return this.myHorizonStartDepth;
    }

    public float getHorizonMeters() {
        return this.myHorizonMeters;
    }

    public float getHorizonGraphShiftX() {
        return this.myHorizonGraphShiftX;
    }

    /**
     * Every field is reset, so a value read earlier is replaced by the default when its key is
     * absent.
     */
    public void readJson(final JSONObject json) {
        this.myNearMeters = JsonUtil.getFloat(json, "nearMeters", DepthInfo.NEAR_METERS);
        this.myFarMeters = JsonUtil.getFloat(json, "farMeters", DepthInfo.FAR_METERS);
        this.myHorizonMeters = JsonUtil.getFloat(json, "horizonMeters", DepthInfo.HORIZON_METERS);
        this.myHorizonStartDepth = JsonUtil.getFloat(json, "horizonStartDepth", DepthInfo.HORIZON_START_DEPTH);
        this.myHorizonGraphShiftX = JsonUtil.getFloat(json, "horizonGraphShiftX", DepthInfo.HORIZON_GRAPH_SHIFT_X);
    }
}
