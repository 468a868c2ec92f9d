/*
 * Keeps an ordered list of favorite landscape ids and a default id, and batches change
 * notifications. Each mutating call marks a pending delta as covering everything. Listeners on
 * onChange hear nothing until apply sends one "change" event carrying that delta and starts a
 * fresh batch.
 */
package yo.lib.stage.landscape;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventMessage;

public class FavoriteLandscapes {
    private ArrayList<String> myIds;
    private FavoriteLandscapesDelta myDelta;
    private String myDefaultId;
    public EventDispatcher onChange;

    public FavoriteLandscapes() {
        this.myIds = new ArrayList<String>();
        this.onChange = new EventDispatcher();
    }

    public ArrayList<String> getIds() {
        return this.myIds;
    }

    public void clear() {
        // Replaces the list rather than emptying it, so a list obtained earlier from getIds keeps
        // its old contents.
        this.myIds = new ArrayList<String>();
        this.invalidate();
    }

    public void add(final String id) {
        // Duplicates are logged and ignored, keeping each id at most once.
        if (this.myIds.indexOf(id) != -1) {
            Log2.warn("FavoriteLandscapes.add(), landscape instanceof already added, id=" + id + ", add skipped");
            return;
        }
        this.myIds.add(id);
        this.invalidate();
    }

    public void remove(final String id) {
        int i = this.myIds.indexOf(id);
        if (i == -1) {
            Log2.warn("FavoriteLandscapes.remove(), landscape missing, id=" + id + ", remove skipped");
            return;
        }
        this.myIds.remove(i);
        this.invalidate();
    }

    public void setDefaultId(final String value) {
        this.myDefaultId = value;
        this.invalidate();
    }

    public String getDefaultId() {
        return this.myDefaultId;
    }

    public void apply() {
        if (this.myDelta == null) {
            return;
        }
        EventMessage e = new EventMessage("change", this.myDelta);
        // Cleared before dispatch so a listener that changes the favorites opens a new delta for
        // the next apply instead of changing the one being delivered.
        this.myDelta = null;
        this.onChange.dispatch(e);
    }

    public FavoriteLandscapesDelta requestDelta() {
        if (this.myDelta == null) {
            this.myDelta = new FavoriteLandscapesDelta();
        }
        return this.myDelta;
    }

    public void invalidate() {
        this.requestDelta().all = true;
    }

    public boolean have(final String id) {
        return this.myIds.indexOf(id) != -1;
    }
}
