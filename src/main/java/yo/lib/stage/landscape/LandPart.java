/*
 * A landscape part with pixel size, position, scale and sky levels that it keeps even before its
 * display object exists. On init it takes width, height, horizon level and sky range from the
 * landscape manifest, multiplied by the landscape's vector scale. Position and scale are pushed to
 * the display object on attach, or at once if it already exists. Size and sky changes only set a
 * dirty flag, and apply runs layout once per batch of such changes.
 */
package yo.lib.stage.landscape;

import rs.lib.Range;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Point2;

import yo.lib.stage.landscape.parts.SpriteTreeSeasonBook;

public class LandPart
extends LandscapePart
{
	protected int myWidth = -1;
	protected int myHeight = -1;
	protected int myFullHeight;
	protected float myScale = 1;
	public SpriteTreeSeasonBook seasonBook;
	private int mySkyHorizonLevel = -1;
	private Range mySkyLevelRange = null;
	private boolean myIsValid = true;
	
	private int myX;
	private int myY;

	public LandPart (String name)
	{
		super(name);
	}

	@Override
	protected void doInit() {
		super.doInit();
		float scale = getLandscape().getVectorScale();
		LandscapeManifest m = getLandscape().info.getManifest();
		// Values are truncated to int; for example a 1000 by 600 manifest at scale 0.5 gives 500
		// by 300.
		this.setSize((int) (m.getWidth() * scale), (int) (m.getHeight() * scale));
		this.setSkyHorizonLevel((int) (m.getHorizonLevel() * scale));
		if (m.getSkyLevelRange() != null) this.setSkyLevelRange(new Range(m.getSkyLevelRange().getMin() * scale, m.getSkyLevelRange().getMax() * scale));
	}

	@Override
	protected void doAttach() {
		super.doAttach();
		DisplayObject dob = getDob();
		dob.setX(myX);
		dob.setY(myY);
		dob.setScaleX(myScale);
		dob.setScaleY(myScale);
	}

	public final void setSkyHorizonLevel(final int value) {
		mySkyHorizonLevel = value;
		invalidate();
	}

	public final int getSkyHorizonLevel() {
		// -1 means no level was set, and then the part height is returned; e.g. an unset level
		// with height 300 returns 300.
		return mySkyHorizonLevel == -1 ? myHeight : mySkyHorizonLevel;
	}

	public final void setSkyLevelRange(final Range value) {
		mySkyLevelRange = value;
		invalidate();
	}

	public final Range getSkyLevelRange() {
		return mySkyLevelRange;
	}
	
	public void setX (int value)
	{
		myX = value;
		DisplayObject dob = getDob();
		if(dob != null)
			dob.setX(value);
	}
	
	public void setY (int value)
	{
		myY = value;
		DisplayObject dob = getDob();
		if(dob != null)
			dob.setY(value);
	}
	
	public final void setSize(final int w, final int h) {
		myWidth = w;
		myHeight = h;
		invalidate();
	}
	
	public final int getWidth() {
		return myWidth;
	}
	
	public final int getHeight() {
		return myHeight;
	}
	
	public void setScale(final float value) {
		// Returns early on an unchanged value; a scale change does not invalidate or re-run
		// layout.
		if(myScale == value) return;
		myScale = value;
		DisplayObject dob = getDob();
		if(dob != null)
		{
			dob.setScaleX(value);
			dob.setScaleY(value);
		}
	}
	
	public float getScale() {
		return myScale;
	}
	
	public void invalidate() {
		myIsValid = false;
	}
	
	public void apply() {
		if(myIsValid) return;
		myIsValid = true;
		layout();
	}
	
	@Override
	public DisplayObject buildDobForKey(final String key) {
		return seasonBook.buildDobForKey(key);
	}
	
	public Point2 projectShiftAtDistance(float distance) {
		return myLandscape.projectShiftAtDistance(distance, myScale);
	}
	
	public void setFullHeight(int value) {
		if(myFullHeight == value) return;
		myFullHeight = value;
		invalidate();
	}
}
