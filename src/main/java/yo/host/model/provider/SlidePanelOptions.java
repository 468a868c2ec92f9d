package yo.host.model.provider;

import rs.lib.json.JsonUtil;

/**
 * Whether the main screen's slide panel is open, kept in the host preferences; open at first.
 */
public class SlidePanelOptions {

    public static boolean isOpen() {
        // The panel counts as open until a value has been written.
        return JsonUtil.getBoolean(HostModel2.getPrefs(false).getJson(), "slidePanelOpen", true);
    }

    public static void setOpen(boolean value) {
        JsonUtil.putBoolean(HostModel2.getPrefs(true).getJson(), "slidePanelOpen", value);
        // Every write here is followed by invalidating the store.
        HostModel2.getStore().invalidate();
    }
}
