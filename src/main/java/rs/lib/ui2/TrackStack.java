/*
 * Holds named tracks and shows one at a time: the selected track's movie clip is the only child
 * this container adds. Tracks are keyed by name, and selection is by name and may name a track not
 * added yet. Disposing the container runs removeAll first, which detaches and disposes every
 * track.
 */
package rs.lib.ui2;

import java.util.HashMap;
import java.util.Iterator;

import rs.lib.Log2;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.MovieClip;
import rs.lib.util.ObjectUtils;

public class TrackStack extends DisplayObjectContainer {
    /**
     * Cleared and set to null by removeAll.
     */
    private HashMap<String, Track> nameToTrack;
    private String selectedName;
    /**
     * While true, selection calls return null and change nothing.
     */
    private boolean locked = false;

    public TrackStack(MovieClip[] movieClips) {
        nameToTrack = new HashMap<>();
        // A null array leaves the stack empty.
        if (movieClips != null) addTracks(movieClips);
    }

    @Override
    protected void doBeforeChildrenDispose() {
        removeAll();
    }

    public void addTracks (MovieClip[] movieClips) {
        for(int i = 0; i < movieClips.length; i++) {
            addTrack(new Track(movieClips[i]));
        }
    }

    /**
     * Null tracks, tracks without a name, and a second track with an existing name are warned
     * about and skipped, so the first track added under a name is kept.
     */
    public void addTrack (Track track) {
        if (track == null) {
            Log2.warning("TrackStack.add(), track missing");
            return;
        }
        String name = track.getName();
        if (name == null) {
            Log2.warning("TrackStack.add(), name missing, track.mc=" + track.getMovieClip());
            return;
        }
        if (nameToTrack.get(name) != null) {
            Log2.warning("TrackStack.add(), track is already added, name=" + name);
            return;
        }
        nameToTrack.put(name, track);
        // Names are compared by value here, so a track carrying the selected name attaches
        // its clip.
        if (ObjectUtils.equal(selectedName, name)) addChild(track.getMovieClip());
    }

    public void removeAll() {
        if (nameToTrack == null) {
            Log2.warning("TrackStack.removeAll(), myNameToTrack==null");
            return;
        }
        // The selected clip is taken off before the tracks are disposed.
        Track selectedTrack = getSelectedTrack();
        if (selectedTrack != null) {
            removeChild(selectedTrack.getMovieClip());
        }
        for (Iterator<String> it = nameToTrack.keySet().iterator(); it.hasNext();) {
            String name = it.next();
            Track track = nameToTrack.get(name);
            if (track == null) continue;
            MovieClip model = track.getMovieClip();
            // Each clip is read before disposal and then handed this container's thread.
            track.dispose();
            model.setThread(getThread());
        }
        nameToTrack.clear();
        nameToTrack = null;
    }

    public void selectTrack(Track track) {
        selectTrackByName(track.getName());
    }

    public Track selectTrackByName(String name) {
        if (locked) {
            return null;
        }
        // Selecting the current name again returns its track without stopping or re-adding it.
        if (ObjectUtils.equal(selectedName, name)) return nameToTrack.get(selectedName);
        if (selectedName != null) {
            Track old = nameToTrack.get(selectedName);
            if (old == null) {
                Log2.warning("TrackStack.selectTrackByName(), not found, name=" + selectedName);
            } else {
                // The outgoing track is stopped before its clip is removed.
                old.setPlay(false);
                removeChild(old.getMovieClip());
            }
        }

        // The name is stored before lookup, so an unknown name returns null yet stays selected,
        // and a null name clears the selection.
        selectedName = name;
        if (name == null) return null;
        Track track = nameToTrack.get(selectedName);
        if (track == null) return null;
        addChild(track.getMovieClip());
        return track;
    }

    public Track getSelectedTrack() {
        if (selectedName == null) return null;
        return nameToTrack.get(selectedName);
    }

    public Track getTrackByName(String name) {
        return nameToTrack.get(name);
    }
}
