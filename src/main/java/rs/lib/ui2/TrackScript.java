/*
 * Runs a Track as a Script. Start rewinds the track, hooks its listener and plays it. Each track
 * event counts repeatCount down and finishes at zero, or keeps the track playing when repeatCount
 * is -1. Cancel and finish stop the track and unhook the listener.
 */
package rs.lib.ui2;

import rs.lib.Log2;
import rs.lib.script.Script;

public class TrackScript extends Script {
    private Track track;
    public Track.Listener listener;

    private Track.Listener trackListener = new Track.Listener() {
        @Override
        public void onEvent(Track trackEvent) {
            // The outside listener hears every event, even when the script is not running.
            if (listener != null) listener.onEvent(trackEvent);
            if (!myIsRunning) return;
            if (repeatCount == -1) {
                track.setPlay(isPlay());
                return;
            }
            repeatCount -= 1;
            if (repeatCount == 0) finish();
        }
    };
    /**
     * The default of 1 finishes on the first track event, and -1 means loop. Set it before start,
     * because looping is switched on in doStart.
     */
    private int repeatCount = 1;

    public TrackScript(Track track) {
        this.track = track;
    }

    @Override
    protected void doStart() {
        if (track == null) {
            Log2.warning("TrackScript.doStart(), myTrack missing");
            return;
        }
        // A reversed track starts from its end.
        if (track.isReversed()) track.goToEnd(); else track.goToStart();
        track.listener = trackListener;
        if (repeatCount == -1) track.setLoop(true);
        track.setPlay(isPlay());
    }

    @Override
    protected void doCancel() {
        track.setPlay(false);
        track.listener = null;
    }

    @Override
    protected void doFinish() {
        track.setPlay(false);
        track.listener = null;
    }

    @Override
    protected void doPlay(boolean value) {
        if (!myIsRunning) return;
        track.setPlay(value);
    }

    public void setRepeatCount(int i) {
        // Zero is refused with a warning and the previous count is kept.
        if (i == 0) {
            Log2.warning("TrackScript.repeatCount(), unexpected repeatCount, n=" + i);
            return;
        }
        repeatCount = i;
    }
}
