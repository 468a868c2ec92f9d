/*
 * An event of a download, whose type names the stage. The error constructor is used for an I/O
 * failure, and the bytes and total constructor for a progress report.
 */
package rs.lib.net;

import rs.lib.RsError;
import rs.lib.event.Event;

public class LoaderEvent extends Event {
    public RsError error;
    public int bytes;
    public int total;

    public LoaderEvent(String type) {
        super(type);
    }

    public LoaderEvent(String type, RsError error) {
        super(type);
        this.error = error;
    }

    public LoaderEvent(String type, int bytes, int total) {
        super(type);
        this.bytes = bytes;
        this.total = total;
    }
}
