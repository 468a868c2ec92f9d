package yo.lib.stage.landscape;

/**
 * A change of a LandscapeInfo, sent with its "change" event.
 */
public class LandscapeInfoDelta {
}
