package yo.lib.stage.landscape;

/**
 * A change of the favorite landscapes, sent with their "change" event.
 */
public class FavoriteLandscapesDelta {
    /**
     * The whole list or the default id may have changed.
     */
    public boolean all = false;
}
