package rs.lib.actor;

import rs.lib.Projector;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.graphics.Container;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.Rectangle;
import rs.lib.time.TimeTicker;
import rs.lib.ui2.DisplayUtil;

/**
 * A thing that lives on the stage: its picture in a container of its own, moved by tick(ms since
 * the last tick) while it plays, on a stage ticker. It faces its direction, 1 left or 2 right, its
 * picture mirrored when that is not the way the picture faces. With a projector, its depth z sets
 * where on the ground it stands and how big it is drawn. Disposing it tells onDisposed, with the
 * actor as the data.
 */
public class Actor extends Container {
	public Object data;
	/**
	 * Speeds the subclass moves by, per second.
	 */
	public float xSpeed = 0;
	public float ySpeed = 0;
	public float zSpeed = 0;
	public EventDispatcher onDisposed = new EventDispatcher();
	/**
	 * The actor is disposed when it leaves the stage, other than to move among its siblings.
	 */
	public boolean autodispose = false;

	/**
	 * The picture, the actor's first child.
	 */
	private final DisplayObject myDob;
	private TimeTicker myTicker;
	private boolean myIsPlay = false;
	private int myDirection = 0;
	private int myMcDirection = 0;
	private boolean myIsFlipX = false;
	private float myScale = 1;
	protected float myZ = Float.NaN;
	private Projector myProjector;
	private boolean myIsZOrderUpdateEnabled = false;
	private float myWidth = 0;
	private float myHeight = 0;
	private boolean myIsReordering = false;

	private final EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// elapsed is the ticker's ms since its last tick. A paused or disposed actor skips the
			// tick but stays on the ticker.
			if (myIsPlay && !isDisposed()) tick(myTicker.elapsed);
		}
	};

	public Actor(DisplayObject dob) {
		myDob = dob;
		addChild(dob);
	}

	/**
	 * The actor's picture as a container, for the parts it is made of.
	 */
	public Container getContainer() {
		// Throws ClassCastException when the picture is not a Container.
		return (Container) myDob;
	}

	@Override
	public void doStageAdded() {
		doAdded();
	}

	@Override
	public void doStageRemoved() {
		doRemoved();
		// setZ() removes and re-adds the actor while reordering; the flag keeps that from
		// disposing it.
		if (autodispose && !myIsReordering) dispose();
	}

	protected void doAdded() {
	}

	protected void doRemoved() {
	}

	/**
	 * Moves the actor by dt ms; the subclass's life.
	 */
	public void tick(float dt) {
	}

	@Override
	protected void doDispose() {
		// Off the ticker first, so no tick reaches a disposed actor. onDisposed is told last,
		// after the container is disposed.
		setTicker(null);
		super.doDispose();
		onDisposed.dispatch(new EventMessage("disposed", this));
	}

	public void setTicker(TimeTicker ticker) {
		// Setting the same ticker again adds no second listener.
		if (myTicker == ticker) return;
		if (myTicker != null) myTicker.tickSignal.remove(onTick);
		myTicker = ticker;
		if (ticker != null) ticker.tickSignal.add(onTick);
	}

	public void setPlay(boolean value) {
		myIsPlay = value;
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	public int getDirection() {
		return myDirection;
	}

	public void setDirection(int value) {
		boolean mirrored = isMirrored();
		myDirection = value;
		// Negates scaleX only when the mirroring changes, keeping its size.
		if (mirrored != isMirrored()) setScaleX(-getScaleX());
	}

	/**
	 * The direction the picture faces, 1 left or 2 right.
	 */
	public void setMcDirection(int value) {
		boolean mirrored = isMirrored();
		myMcDirection = value;
		if (mirrored != isMirrored()) setScaleX(-getScaleX());
	}

	/**
	 * Mirrors the picture once more.
	 */
	public void setFlipX(boolean value) {
		if (myIsFlipX == value) return;
		myIsFlipX = value;
		// Each change of the flag negates scaleX once.
		setScaleX(-getScaleX());
	}

	private boolean isMirrored() {
		// 0 means no direction. Mirrored only when both directions are set and differ.
		return myDirection != 0 && myMcDirection != 0 && myDirection != myMcDirection;
	}

	/**
	 * The actor's own scale; the projector's scale at its depth comes on top.
	 */
	public void setScale(float value) {
		myScale = value;
		updateScale();
	}

	public float getScale() {
		return myScale;
	}

	private void updateScale() {
		float scale = myScale * getZScale();
		// Mirrored and flipped cancel out: scale 0.5 with both gives scaleX 0.5, with one gives
		// -0.5.
		setScaleX(isMirrored() != myIsFlipX ? -scale : scale);
		setScaleY(scale);
	}

	/**
	 * The scale the picture is drawn at.
	 */
	public float getDobScale() {
		// scaleY, because scaleX carries the mirroring's sign.
		return Math.abs(getScaleY());
	}

	public float getZScale() {
		// 1 without a projector or before any z is set (NaN).
		if (myProjector == null || Float.isNaN(myZ)) return 1;
		return myProjector.getScale(myZ);
	}

	public float getZ() {
		return myZ;
	}

	/**
	 * With a projector the actor moves onto the ground at the depth; with z order updates it moves
	 * among its siblings, the far ones drawn first.
	 */
	public void setZ(float value) {
		myZ = value;
		if (myProjector != null) {
			// Screen y from depth: the farther, the nearer the horizon.
			setY(myProjector.zToScreenY(value));
			updateScale();
		}
		if (myIsZOrderUpdateEnabled && parent != null) {
			DisplayObjectContainer container = parent;
			myIsReordering = true;
			// Far first: siblings at 300, 200, 100 and z 150 put the actor at index 2, before 100.
			// It goes before siblings of equal depth.
			container.removeChild(this);
			int index = 0;
			while (index < container.children.size() && depthOf(container.getChildAt(index)) > value) {
				index++;
			}
			container.addChildAt(this, index);
			myIsReordering = false;
		}
	}

	private static float depthOf(DisplayObject dob) {
		if (dob instanceof Actor && !Float.isNaN(((Actor) dob).myZ)) return ((Actor) dob).myZ;
		// A child with no depth counts as the farthest, so actors go after it.
		return Float.isNaN(dob.distance) ? Float.MAX_VALUE : dob.distance;
	}

	public void setZOrderUpdateEnabled(boolean value) {
		myIsZOrderUpdateEnabled = value;
	}

	public void setProjector(Projector value) {
		myProjector = value;
		// Setting null brings the depth's scale back to 1.
		updateScale();
	}

	public Projector getProjector() {
		return myProjector;
	}

	/**
	 * Where the actor is in its parent; the same as its x and y.
	 */
	public float getScreenX() {
		return getX();
	}

	public void setScreenX(float value) {
		setX(value);
	}

	public float getScreenY() {
		return getY();
	}

	public void setScreenY(float value) {
		setY(value);
	}

	@Override
	public float getWidth() {
		// 0 until set or autoSizeAndHitArea() is run; the picture is not measured.
		return myWidth;
	}

	public void setWidth(float value) {
		myWidth = value;
	}

	@Override
	public float getHeight() {
		return myHeight;
	}

	public void setHeight(float value) {
		myHeight = value;
	}

	/**
	 * Takes the size from the picture, and the picture's bounds as the area that answers hitTest.
	 */
	public void autoSizeAndHitArea() {
		Rectangle bounds = DisplayUtil.getBounds(myDob, new Rectangle());
		myWidth = bounds.width;
		myHeight = bounds.height;
		// The same bounds object serves as the hit area.
		myHitRect = bounds;
	}

	public void setHitRect(Rectangle value) {
		myHitRect = value;
	}

	/**
	 * Whether touches are to be tested against the actor.
	 */
	public boolean wantHitTest() {
		return myHitRect != null;
	}
}
