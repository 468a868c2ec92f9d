package yo.lib.stage.landscape;

import java.util.ArrayList;

import rs.lib.graphics.Container;
import rs.lib.graphics.DisplayObject;
import rs.lib.sound.SoundController;
import rs.lib.task.CompositeTask;

import yo.lib.stage.YoStage;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * A part of a landscape: the land, the sky, an animal, smoke... Parts make a tree under the
 * landscape's root part and go through its life together: init, preload, attach (which starts a
 * part the first time), layout, play, detach, dispose; subclasses join in through the do...
 * hooks; play follows the landscape's content play, told to doPlay while attached. A part may
 * have a display object (dob), made when first asked for: it is put into the parent's content
 * container on attach and taken out on detach. It is the picture of the part's key, else the
 * child of the part's name in the parent's picture, else an empty container; a container is the
 * content container of the part's own content and children.
 */
public class LandscapePart {
	protected Landscape myLandscape;
	protected LandscapePart myParent;
	protected DisplayObject myDob;
	public YoStageModel stageModel;
	/**
	 * Distance from the viewer in meters, NaN when not set.
	 */
	protected float myDistance = Float.NaN;
	/**
	 * The distance the part moves at for the parallax, NaN when it takes no part in it.
	 */
	protected float myParallaxDistance = Float.NaN;
	protected boolean myIsStarted = false;
	protected boolean myIsAttached = false;
	protected final ArrayList<LandscapePart> myChildren = new ArrayList<LandscapePart>();

	private final String myName;
	/**
	 * Key of the part's picture in the landscape, for buildDobForKey; null when the part makes
	 * its own.
	 */
	private final String myDobKey;
	private boolean myIsPlay = false;

	public LandscapePart() {
		this(null, null);
	}

	public LandscapePart(String name) {
		this(name, null);
	}

	public LandscapePart(String name, String dobKey) {
		myName = name;
		myDobKey = dobKey;
	}

	/**
	 * Takes the part out of this one and disposes it.
	 */
	public void remove(LandscapePart part) {
		// A part that is not a child of this one is left as it is.
		if (!myChildren.remove(part)) return;
		part.dispose();
		part.myParent = null;
	}

	public void add(LandscapePart part) {
		myChildren.add(part);
		part.myParent = this;
		// Before this part is in a landscape, the child is only linked; init then reaches it when
		// init runs here.
		if (myLandscape == null) return;
		part.myLandscape = myLandscape;
		// The order is init, then play, then attach, so that doAttach sees the play state.
		part.init();
		part.setPlay(myIsPlay);
		if (myIsAttached) part.attach();
	}

	/**
	 * Runs again when the landscape is initialised again, as a photo landscape is once its
	 * manifest has loaded.
	 */
	public void init() {
		// The root part keeps the landscape it was given, and every other part takes its parent's;
		// the root's landscape must be set before init.
		if (myParent != null) myLandscape = myParent.myLandscape;
		stageModel = myLandscape.getStageModel();
		doInit();
		// A parent is initialised before its children.
		for (int i = 0; i < myChildren.size(); i++) {
			myChildren.get(i).init();
		}
	}

	public void contributePreloadTask(CompositeTask task, YoStage stage) {
		doContributePreloadTask(task, stage);
		for (int i = 0; i < myChildren.size(); i++) {
			myChildren.get(i).contributePreloadTask(task, stage);
		}
	}

	public void attach() {
		if (myIsAttached) return;
		// doStart runs once per part, on its first attach, before doAttach.
		if (!myIsStarted) {
			myIsStarted = true;
			doStart();
		}
		myIsAttached = true;
		DisplayObject dob = getDob();
		// A dob that already has a parent is one taken from the parent's picture, and it stays
		// where it is.
		if (dob != null && dob.parent == null && myParent != null) {
			myParent.getContentContainer().addChild(dob);
		}
		// Runs after the dob is placed and before the children attach.
		doAttach();
		for (int i = 0; i < myChildren.size(); i++) {
			myChildren.get(i).attach();
		}
	}

	public void detach() {
		if (!myIsAttached) return;
		// Detaching undoes attach: children first, in reverse order, then this part.
		for (int i = myChildren.size() - 1; i >= 0; i--) {
			myChildren.get(i).detach();
		}
		doDetach();
		myIsAttached = false;
		if (myDob != null && myDob.parent != null) {
			// The dob is kept, so a later attach puts the same one back.
			myDob.parent.removeChild(myDob);
		}
	}

	/**
	 * Detaches and disposes the part and its children, and takes it out of its parent.
	 */
	public void dispose() {
		// The part takes itself out of its parent's list, but myParent still points to the parent.
		if (myParent != null) myParent.myChildren.remove(this);
		detach();
		// Goes backwards because each child's dispose takes it out of myChildren.
		for (int i = myChildren.size() - 1; i >= 0; i--) {
			myChildren.get(i).dispose();
		}
		doDispose();
		// A later getDob makes a new dob.
		myDob = null;
	}

	public void layout() {
		doLayout();
		for (int i = 0; i < myChildren.size(); i++) {
			myChildren.get(i).layout();
		}
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		// A part that is not attached takes the play up in doAttach.
		if (myIsAttached) doPlay(value);
		// Children get the play state even when they are not attached.
		for (int i = 0; i < myChildren.size(); i++) {
			myChildren.get(i).setPlay(value);
		}
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	public boolean isAttached() {
		return myIsAttached;
	}

	public boolean isStarted() {
		return myIsStarted;
	}

	/**
	 * A part that is not attached takes no change: it catches up when it attaches.
	 */
	public void stageModelChange(YoStageModelDelta delta) {
		if (!myIsAttached) return;
		doStageModelChange(delta);
		for (int i = 0; i < myChildren.size(); i++) {
			myChildren.get(i).stageModelChange(delta);
		}
	}

	/**
	 * The first part that handles the event, this one before its children, stops it.
	 */
	public boolean specialEvent(String name) {
		if (doSpecialEvent(name)) return true;
		for (int i = 0; i < myChildren.size(); i++) {
			if (myChildren.get(i).specialEvent(name)) return true;
		}
		return false;
	}

	public void retryContent() {
		doRetryContent();
		for (int i = 0; i < myChildren.size(); i++) {
			myChildren.get(i).retryContent();
		}
	}

	/**
	 * Applies the landscape's scroll and parallax to the part, when it is attached.
	 */
	public void reflectParallax() {
		if (!myIsAttached) return;
		doReflectParallax();
	}

	/**
	 * Whether a part below this one moves with a parallax distance of its own, so the parallax is
	 * applied there rather than here.
	 */
	public boolean isParallaxSetInDescendant() {
		for (int i = 0; i < myChildren.size(); i++) {
			LandscapePart child = myChildren.get(i);
			// Looks at every level below, not only the direct children.
			if (!Float.isNaN(child.myParallaxDistance) || child.isParallaxSetInDescendant()) return true;
		}
		return false;
	}

	public DisplayObject getDob() {
		// A null from doCreateDob is tried again on the next call.
		if (myDob == null) myDob = doCreateDob();
		return myDob;
	}

	/**
	 * Where the part's content goes: its dob when that is a container, else its parent's content
	 * container; the landscape itself at the top.
	 */
	public Container getContentContainer() {
		DisplayObject dob = getDob();
		if (dob instanceof Container) return (Container) dob;
		// A root part whose dob is not a container puts its content straight into the landscape.
		if (myParent == null) return myLandscape;
		return myParent.getContentContainer();
	}

	/**
	 * The picture for the key, from the part above; LandPart makes it from its season book.
	 */
	public DisplayObject buildDobForKey(String key) {
		// The root part must override this, as it has no parent.
		return myParent.buildDobForKey(key);
	}

	public LandscapePart getParent() {
		return myParent;
	}

	public Landscape getLandscape() {
		return myLandscape;
	}

	public ILandscapeHost getLandscapeHost() {
		return myLandscape.getHost();
	}

	public float getVectorScale() {
		return myLandscape.getVectorScale();
	}

	/**
	 * The stage's sound controller.
	 */
	public SoundController getSoundManager() {
		return myLandscape.getYoStage().getSoundController();
	}

	public float getDistance() {
		return myDistance;
	}

	public void setDistance(float value) {
		myDistance = value;
	}

	public void setParallaxDistance(float value) {
		myParallaxDistance = value;
	}

	/**
	 * The picture of the key; else, for a named part, its picture's child of that name in the
	 * part above, if there is one; else an empty container.
	 */
	protected DisplayObject doCreateDob() {
		if (myDobKey != null) return buildDobForKey(myDobKey);
		if (myName != null && myParent != null) {
			// The parent's content container must hold the named child before this part's dob is
			// first asked for.
			DisplayObject dob = myParent.getContentContainer().getChildByName(myName);
			if (dob != null) return dob;
		}
		return new Container();
	}

	protected void doInit() {
	}

	protected void doContributePreloadTask(CompositeTask task, YoStage stage) {
	}

	protected void doStart() {
	}

	protected void doAttach() {
	}

	protected void doDetach() {
	}

	protected void doDispose() {
	}

	protected void doLayout() {
	}

	protected void doPlay(boolean value) {
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
	}

	protected boolean doSpecialEvent(String name) {
		return false;
	}

	protected void doRetryContent() {
	}

	protected void doReflectParallax() {
	}

	@Override
	public String toString() {
		return myName == null ? super.toString() : myName;
	}
}
