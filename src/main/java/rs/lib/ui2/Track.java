package rs.lib.ui2;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.MovieClip;
import rs.lib.util.Timer;

/**
 * Plays the frames of a movie clip, 30 a second, on the thread that made the track. The listener
 * is told each time the last frame has been shown: a looping track goes on from the first frame,
 * any other stops.
 */
public class Track {
    /**
     * Integer division gives 33 ms a frame, a little over 30 frames a second.
     */
    private static final long FRAME_MS = 1000 / 30;

    public Listener listener;

    private final MovieClip myMovieClip;
    private final Timer myTimer = new Timer(FRAME_MS);
    private boolean myIsPlay = false;
    private boolean myIsLoop = false;
    private boolean myIsReversed = false;

    private final EventListener tickListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            step();
        }
    };

    public Track(MovieClip movieClip) {
        myMovieClip = movieClip;
        // Added once here and removed in dispose with the same listener object.
        myTimer.onTick.add(tickListener);
    }

    public void dispose() {
        myTimer.stop();
        // Detached so the timer no longer holds this track through the listener.
        myTimer.onTick.remove(tickListener);
        listener = null;
    }

    /**
     * The name of the clip.
     */
    public String getName() {
        return myMovieClip.name;
    }

    public MovieClip getMovieClip() {
        return myMovieClip;
    }

    public void setPlay(boolean value) {
        // Setting the current value does nothing, so the timer is not set again.
        if (myIsPlay == value) return;
        myIsPlay = value;
        myTimer.setRunning(value);
    }

    public void setLoop(boolean value) {
        myIsLoop = value;
    }

    /**
     * A reversed track plays from the last frame to the first.
     */
    public boolean isReversed() {
        return myIsReversed;
    }

    public void goToStart() {
        // Moves the frame only; the playing state stays as it is.
        myMovieClip.setFrame(0);
    }

    public void goToEnd() {
        // With no frames, this asks for frame -1.
        myMovieClip.setFrame(myMovieClip.getFrameCount() - 1);
    }

    private void step() {
        int last = myMovieClip.getFrameCount() - 1;
        // The step is -1 when reversed.
        int frame = myMovieClip.getFrame() + (myIsReversed ? -1 : 1);
        // Still inside the clip: the frame is shown and the listener is not called.
        if (frame >= 0 && frame <= last) {
            myMovieClip.setFrame(frame);
            return;
        }
        // Past either end, a loop wraps to the first frame in play order; otherwise playback stops
        // on the last frame shown.
        if (myIsLoop) {
            myMovieClip.setFrame(myIsReversed ? last : 0);
        } else {
            setPlay(false);
        }
        // Called after the wrap or the stop, once each time the end is passed.
        if (listener != null) listener.onEvent(this);
    }

    public interface Listener {
        void onEvent(Track track);
    }
}
