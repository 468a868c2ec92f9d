/*
 * Fits a land display and an optional sky region to the viewport, manages horizontal scrolling
 * with a parallax offset, estimates how much sun shows past the land, and lazily builds horse and
 * cow clip sets from texture atlases. The expected order is construction, init with a stage and
 * info, then attach to a host; doLayout does nothing until a host and both viewport sides are
 * known. doLayout writes the scroll range, scroll position and scale, and setScroll and
 * projectShiftAtDistance read them later. Each parallax change walks the part tree through
 * reflectParallax and fires onParallaxChange.
 */
package yo.lib.stage.landscape;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.AppUtils;
import rs.lib.Range;
import rs.lib.ui2.Box;
import rs.lib.ui2.ClipSet;
import rs.lib.ui2.Projection;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.event.Event;
import rs.lib.event.EventMessage;
import rs.lib.graphics.Clip;
import rs.lib.graphics.DisplayContainer;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Frame;
import rs.lib.graphics.Point2;
import rs.lib.graphics.Size;
import rs.lib.util.ObjectUtils;
import rs.lib.util.Strings;
import rs.lib.texture.Atlas;
import rs.lib.texture.AtlasTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;

import yo.lib.animals.horse.Horse;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.parts.HouseSmokePart;
import yo.lib.stage.landscape.photo.PhotoLand;
import yo.lib.stage.landscape.photo.PhotoLandscape;
import yo.lib.stage.model.ILandscapeModel;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.sky.SkyPart;
import yo.lib.stage.sky.model.SkyModel;

public class Landscape extends Box implements ILandscapeModel {
	/**
	 * Vector-unit scale; it is the default for myVectorScale and converts the portrait x range to
	 * pixels in doLayout; 0.75 in doGetLandPointAlpha is its reciprocal.
	 */
	public static final float DEFAULT_FLASH_SCALE = 1.3333334f;
	
	public LandscapeInfo info;
	public String dir;
	public String textureDpiDir;
	protected ILandscapeHost myHost;
	protected LandscapeRootPart myRootPart;
	
	protected YoStage myYoStage;
	
	protected LandPart myLandPart;
	protected SkyPart mySkyPart;
	
	/**
	 * Read by doGetLandPointAlpha; while null, no land point counts as covered.
	 */
	public SkyLine skyLine = null;
	/**
	 * Converts a child's pseudoZ into the distance unit that nestAtDistance compares.
	 */
	public float pixelsPerMeter = 1;
	
	private float myVectorScale = DEFAULT_FLASH_SCALE;

	private boolean myIsInitialised = false;
	
	/**
	 * -1 means not yet set, and doLayout returns early until both sides are set.
	 */
	protected int myViewportWidth = -1;
	protected int myViewportHeight = -1;
	
	private boolean myOwnParallaxAnimation = false;
	private float myParallaxFocalLength = 1;
	private float myParallaxDistanceToLand = 500;
	private Point2 myParallaxProjectResult = new Point2();
	private Point2 myLandParallaxVector;
	/**
	 * Largest land parallax offset in vector units. doLayout multiplies it by the vector scale and
	 * the final scale to get pixel margins, so the land is enlarged enough that parallax never
	 * uncovers an edge.
	 */
	private Point2 myLandParallaxRadiusVector = new Point2(40, 10);
	private float myLandParallaxScrollRadius = 0;
	private float myLandParallaxScroll = 0;
	/**
	 * Share of the scrollable width that doLayout reserves for parallax scroll, half at each end.
	 */
	private float myParallaxPercentOfScroll = 0.1f;

	/**
	 * myScrollX stays between myXScrollStart - myXScrollDistance and myXScrollStart; doLayout sets
	 * all three and setScroll clamps to them.
	 */
	private float myScrollX = 0;
	private float myXScrollStart = 0;
	private float myXScrollDistance = 0;
	
	/**
	 * Index 0 is horse and index 1 is cow, matching the kind argument of requestHorseSource and
	 * createHorseSource.
	 */
	private AtlasTask[] myHorseAtlasTasks;
	private ClipSet[] myHorseSources; 
	
	private boolean myWantSky = true;
	/**
	 * Counts season loads still running; onSeasonLoadFinish fires when it returns to zero.
	 */
	private int mySeasonLoadRequestCounter = 0;
	public EventDispatcher onInit = new EventDispatcher();
	public EventDispatcher onContentLoadTaskStart = new EventDispatcher();
	public EventDispatcher onHostEvent = new EventDispatcher();
	public EventDispatcher onSeasonLoadFinish = new EventDispatcher();
	public EventDispatcher onParallaxChange = new EventDispatcher();
	private String myClimateId = null;
	protected Point2 myTempPoint = new Point2();
	/**
	 * Watcher that collects content load tasks; while it reports an error, doLayout skips the
	 * undisclosed-size fit and the photo pivot shift.
	 */
	private CompositeTask myContentTask;
	
	public Landscape() {
		myIsPlay = false;
		// The root part is created here so that init and createPreloadTask can use it before any
		// attach.
		myRootPart = new LandscapeRootPart(this);
		myContentTask = new CompositeTask();
		myContentTask.setName("Landscape content watcher");
		myContentTask.setWatcher(true);
	}
	
	/**
	 * Stores the stage and info, creates the horse atlas tasks, and only then initialises the root
	 * part and the subclass hook, so both can rely on stage, info and dir being set.
	 */
	public final void init (YoStage stage, LandscapeInfo info)
	{
		myIsInitialised = true;
		
		myYoStage = stage;
		this.info = info;
		dir = info.getLocalPath();
		
		initHorseTasks(stage);
		
		myRootPart.init();
		doInit();
		onInit.dispatchEvent(null);
	}

	private void initHorseTasks(YoStage stage) {
		// Quality levels 2, 3 and 4 map to texture quality 3; every other level passes -1.
		int _textureQuality = AppUtils.qualityLevel == 4 || AppUtils.qualityLevel == 3 || AppUtils.qualityLevel == 2 ? 3 : -1;

		myHorseAtlasTasks = new AtlasTask[2];
		myHorseSources = new ClipSet[2];

		// The tasks are only created here; requestHorseSource starts one when it is first needed.
		AtlasTask task = new AtlasTask(stage.getRenderer(), "horse");
		task.textureQuality = _textureQuality;
		task.priority = 1;
		myHorseAtlasTasks[0] = task;

		task = new AtlasTask(stage.getRenderer(), "cow");
		task.textureQuality = _textureQuality;
		task.priority = 1;
		myHorseAtlasTasks[1] = task;
	}

	@Override
	protected void doDispose()
	{
		// Both atlases and clip sets are disposed and the arrays set to null, so a callback from
		// an atlas request that arrives later takes the null branch in requestHorseSource.
		if(myHorseAtlasTasks != null) {
			Atlas atlas = myHorseAtlasTasks[0].getAtlas();
			if(atlas != null) {
				atlas.dispose();
			}
			atlas = myHorseAtlasTasks[1].getAtlas();
			if(atlas != null) {
				atlas.dispose();
			}
			myHorseAtlasTasks = null;
		}

		if(myHorseSources != null) {
			ClipSet source = myHorseSources[0];
			if(source != null) {
				source.dispose();
			}
			source = myHorseSources[1];
			if(source != null) {
				source.dispose();
			}
			myHorseSources = null;
		}

		super.doDispose();
		
		myYoStage = null;
	}
	
	/**
	 * The subclass contributes first, then the root part; the returned task is not started here.
	 */
	public final Task createPreloadTask(YoStage stage)
	{
		CompositeTask result = new CompositeTask();
		result.setName("Landscape preload, landscape=" + this);
		doContributePreloadTask(result, stage);
		myRootPart.contributePreloadTask(result, stage);
		return result;
	}
	
	@Override
	protected void doContentPlay(boolean isPlay)
	{
		myRootPart.setPlay(isPlay);
	}
	
	public final void attach(ILandscapeHost host)
	{
		attach(host, null);
	}
	
	public final void attach(ILandscapeHost host, LandscapeInfo info)
	{
		// invalidate makes doLayout run again now that getHost() is no longer null.
		myHost = host;
		invalidate();
		doAttach();
		// Info listeners are added only when info is passed; detach removes them from whatever
		// info is current.
		if (info != null)
		{
			this.info = info;
			info.onChange.addEventListener(onInfoChange);
			info.getOptions().onChange.addEventListener(onOptionsChange);
		}
		getStageModel().onChange.addEventListener(onStageModelChange);
	}
	
	public final void detach()
	{
		// Listeners are removed before the root part is detached so that no model or info change
		// reaches a detached part.
		getStageModel().onChange.removeEventListener(onStageModelChange);
		if (info != null)
		{
			info.onChange.removeEventListener(onInfoChange);
			info.getOptions().onChange.removeEventListener(onOptionsChange);
		}
		myRootPart.detach();
		myHost = null;
		doDetach();
	}
	protected void doDetach () {

	}

	@Override
	protected void doBeforeChildrenDispose()
	{
		myRootPart.dispose();
	}
	
	public final void setViewport(int viewportWidth, int viewportHeight)
	{
		// Unchanged sizes return early and skip the invalidate below.
		if (myViewportWidth == viewportWidth && myViewportHeight == viewportHeight) return;
		if(Float.isNaN(viewportWidth) || Float.isNaN(viewportHeight)) {
			Log2.warn("Landscape.setViewWidth(), unexpected input, viewportWidth=" + viewportWidth + ", viewportHeight=" + viewportHeight);
			return;
		}
		myViewportWidth = viewportWidth;
		myViewportHeight = viewportHeight;
		invalidate();
	}
	
	public float getViewportWidth()
	{
		return (float)myViewportWidth;
	}
	
	public float getViewportHeight()
	{
		return (float)myViewportHeight;
	}
	
	@Override
	protected void doLayout ()
	{
		if (!isContentVisible() || getHost() == null) return;
        if (myViewportWidth == -1 || myViewportHeight == -1) return;
		
		LandscapeInfo info = this.info;
		float w = myLandPart.getWidth();
		float h = myLandPart.getHeight();
		
		int skyLevel = myLandPart.getSkyHorizonLevel();
		Range skyLevelRange = myLandPart.getSkyLevelRange();
		
		// The orientation also selects which manifest orientation info is used for undisclosed
		// size and pivot.
		boolean isPortrait = myViewportWidth < myViewportHeight;
		
		SkyModel skyModel = getHost().getStageModel().getSkyModel();
		
		LandscapeManifest.OrientationInfo orientationInfo = isPortrait ? info.getManifest().getPortraitInfo() : info.getManifest().getLandscapeInfo();
		
		float finalWidth;
		float finalHeight;
		float finalY;
		float finalScale;
		
		float bigSide = Math.max(myViewportWidth, myViewportHeight);
		float smallSide = Math.min(myViewportWidth, myViewportHeight);
		
		// Sky mode scales the land by the viewport's larger side and gives the space above the
		// horizon to the sky.
		if(wantSky()) {
			finalScale = bigSide / w;
			if(!isPortrait && myYoStage.isParallaxEnabled()) {
				// For example, w=1000, radius x=40 and vector scale 1.3333334 give a margin of
				// about 106.7, so a 1920 px side yields a scale of 1920/893.3, about 2.149 instead
				// of 1.92.
				finalScale = bigSide / (w - myLandParallaxRadiusVector.x * getVectorScale() * 2);
			}

			if(isPortrait) {
				Range xRange = info.getManifest().getPortraitXRange();
				if(xRange != null) {
					// The manifest portrait x range, in vector units, is made to fill the viewport
					// width exactly.
					finalScale = myViewportWidth / ((xRange.getMax() - xRange.getMin()) * DEFAULT_FLASH_SCALE);
				}
			}
			
			// The smaller of the two fits keeps the undisclosed region inside both the width and
			// the sky height above the HUD disclosure, but the result is never below fit3, which
			// still covers the viewport width after the parallax margins.
			if(orientationInfo != null && orientationInfo.getUndisclosedSize() != null && myContentTask.getError() == null) {
				Size undiclosedSize = orientationInfo.getUndisclosedSize();
				int skyHeight = myViewportHeight - myYoStage.getHudDisclosureY();
				float fit1 = myViewportWidth / (undiclosedSize.width * myVectorScale);
				float fit2 = skyHeight / (undiclosedSize.height * myVectorScale);
				finalScale = fit1 > fit2 ? fit2 : fit1;
				float fit3 = myViewportWidth / (w - myLandParallaxRadiusVector.x * getVectorScale() * 2);
				if(finalScale < fit3) {
					finalScale = fit3;
				}
			}

			finalWidth = (int)(w * finalScale);
			int fullHeight = (int)(h * finalScale); 
			finalHeight = fullHeight;
			// The land's bottom edge is aligned with the viewport's bottom edge.
			finalY = myViewportHeight - finalHeight;

			int pivotYShift = 0;
			if(orientationInfo != null && myLandPart instanceof PhotoLand && ((PhotoLand)myLandPart).isContentInstalled() && myContentTask.getError() == null) {
				// The land moves down by the scaled distance from the manifest pivot to its
				// bottom. For example, h=800, pivot y=450 and vector scale 1.3333334 give 200
				// units, which is 400 px at scale 2.
				pivotYShift = (int)((h - orientationInfo.getPivot().y * myVectorScale) * finalScale);
				finalY += pivotYShift; 
			}
			float stageParallaxHeight = myLandParallaxRadiusVector.y * myVectorScale * finalScale;
			boolean isPhoto = this instanceof PhotoLandscape;
			// Non-photo land is pushed down by the vertical parallax margin so vertical parallax
			// cannot uncover its bottom.
			if(!isPhoto && myYoStage.isParallaxEnabled()) {
				finalY = (int) (finalY + stageParallaxHeight);
			}

			int finalSkyHeight = myViewportHeight;
			if(skyLevel != -1) {
				skyLevel = (int) (skyLevel * finalScale);
				// Screen distance from the top to the scaled horizon. For example, a viewport of
				// 1080, fullHeight 1600, no pivot shift and skyLevel 900 give 1080-1600+900=380.
				finalSkyHeight = myViewportHeight + pivotYShift - fullHeight + skyLevel;
				if(skyLevelRange != null) {
					int minSkyHeight = (int) (skyLevel + skyLevelRange.getMin() * finalScale);
					int maxSkyHeight = (int) (skyLevel + skyLevelRange.getMax() * finalScale);
					if(finalSkyHeight < minSkyHeight) {
						finalSkyHeight = minSkyHeight;
					}
					if(finalSkyHeight > maxSkyHeight) {
						finalSkyHeight = maxSkyHeight;
					}
				}

				// finalHeight keeps the land below the horizon and uses the clamped sky height
				// above it.
				finalHeight = finalHeight - skyLevel + finalSkyHeight;
			}
			
			// The sky may not reach below the land top plus the horizon; when skyLevel is -1, this
			// cap is finalY - 1.
			int maxSkyHeight = (int) finalY + skyLevel;
			if(finalSkyHeight > maxSkyHeight) {
				finalSkyHeight = maxSkyHeight;
			}

			float skyY = 0;
			// With parallax, the sky grows by the vertical parallax margin; photo landscapes also
			// move the sky up by that margin.
			if(myYoStage.isParallaxEnabled()) {
				if(isPhoto) {
					skyY = 0 - stageParallaxHeight;
				}
				finalSkyHeight = (int) (finalSkyHeight + stageParallaxHeight);
			}

			if(mySkyPart != null) {
				mySkyPart.setY(skyY);
			}
			
			if(finalSkyHeight < 0) finalSkyHeight = 0;
			
			if(skyModel != null) {
				// The sky model works in density-independent units, so pixel sizes are divided by
				// this density; "picture" manifests use a fixed 0.6 times the screen density over
				// 160.
				float skyDensity = finalWidth / SkyModel.DEFAULT_WIDTH;
				if(ObjectUtils.equals(info.getManifest().getType(), "picture")) {
					skyDensity = 0.6f * (AppUtils.density / 160.0f);
				}
				float newWidth = finalWidth / skyDensity;
				float newHeight = finalSkyHeight / skyDensity;
				skyModel.setScale(skyDensity);
				skyModel.setSize(newWidth, newHeight);
				skyModel.setLocation(0, skyY);
				// The sun azimuth width follows the viewport's smaller side, so it does not depend
				// on orientation.
				float newAzimuthWidth = smallSide / skyDensity;
				skyModel.setSunAzimuthWidth(newAzimuthWidth);
			}
		}
		else 
		{
			// Without sky, the land covers the whole viewport (the larger of the two fits),
			// enlarged by both vertical parallax margins and, in landscape only, both horizontal
			// ones.
			float availableWidth = myViewportWidth;
			float availableHeight = myViewportHeight;
			if (myYoStage.isParallaxEnabled())
			{
				availableHeight += myLandParallaxRadiusVector.y * myVectorScale * 1 * 2;
				if(!isPortrait) {
					availableWidth += myLandParallaxRadiusVector.x * myVectorScale * 2;
				}
			}
			finalScale = Math.max((float)availableWidth / w, (float)availableHeight / h);
			finalWidth = (int)(w * finalScale);
			finalHeight = (int)(h * finalScale);
			finalY = 0;
			if (myYoStage.isParallaxEnabled())
			{
				finalY = (int)(finalY + myLandParallaxRadiusVector.y * myVectorScale * finalScale);
			}
		}


		// myWidth and myHeight are the Box size; the resize event fires only when they actually
		// change.
		boolean viewPortChanged = (myWidth != finalWidth || myHeight != finalHeight);
		if(viewPortChanged) {
			myWidth = finalWidth;
			myHeight = finalHeight;
		}

		float landParallaxHorizontalShift;
		if(myYoStage.isParallaxEnabled()) {
			landParallaxHorizontalShift = myLandParallaxRadiusVector.x * myVectorScale * finalScale;
		} else {
			landParallaxHorizontalShift = 0;
		}
		
		// Worked portrait case: viewport 1080x1920, w=1000, scale 1.92 and a margin of 102.4 give
		// 1920-1080-204.8=635.2; the radius is 31.76, the distance becomes 571.68, the start is
		// -134.16 and the centred scroll is about -420.
		myXScrollDistance = w * finalScale - myViewportWidth - landParallaxHorizontalShift * 2;
		myLandParallaxScrollRadius = myXScrollDistance * myParallaxPercentOfScroll / 2;
		myXScrollDistance -= myLandParallaxScrollRadius * 2;
		if (myXScrollDistance < 0) myXScrollDistance = 0;
		myXScrollStart = -(landParallaxHorizontalShift + myLandParallaxScrollRadius);
		myScrollX = 0;
		// The land is centred only when it is wider than the viewport; otherwise scroll stays at
		// 0.
		if (finalWidth > myViewportWidth) {
			myScrollX = myXScrollStart - myXScrollDistance / 2;
		}
		
		if (orientationInfo != null && myLandPart instanceof PhotoLand && ((PhotoLand)myLandPart).isContentInstalled())
		{
			// For installed photo land, the scroll moves so the manifest pivot x sits where the
			// land centre was, then is clamped to the same range that setScroll uses.
			float compensatedPivotX = finalScale * ((int)(w/2) - orientationInfo.getPivot().x * myVectorScale);
			myScrollX += compensatedPivotX;
			float minScrollX = myXScrollStart - myXScrollDistance;
			if (myScrollX > myXScrollStart) myScrollX = myXScrollStart;
			else if (myScrollX < minScrollX) myScrollX = minScrollX;
		}
		
		myLandPart.setX(0);
		myLandPart.setY((int)finalY);
		myLandPart.setScale(finalScale);
		myLandPart.setFullHeight((int)finalHeight);
		
		// The root part is attached on the first layout that has a host and a viewport, and it is
		// laid out only after it has started.
		if (!myRootPart.isAttached())
		{
			myRootPart.attach();
		}

		if(myRootPart.isStarted()) {
			myRootPart.layout();
		}

		if(viewPortChanged) {
			Event e = new Event("resize");
			onResize.dispatchEvent(e);
		}

		// Zero parallax scroll matches the centred position, because setScroll's formula also
		// gives 0 at ratio 0.5.
		myLandParallaxScroll = 0;
		reflectParallax();
	}
	
	public void onScroll(float dx, float dy)
	{
		// The vertical delta is ignored; setScroll clamps the new x.
		setScroll(myScrollX + dx, 0);
	}
	
	public void setScrollXRatio (float ratio) {
		// Ratio 0 gives the start (left edge) and 1 gives the far end; the result is truncated to
		// an int before clamping.
		setScroll((int)(myXScrollStart - myXScrollDistance * ratio), 0);
	}
	
	private void setScroll(float x, float y) 
	{
		float minScrollX = myXScrollStart - myXScrollDistance;
		if (x > myXScrollStart) x = myXScrollStart;
		else if (x < minScrollX) x = minScrollX;
		myScrollX = x;

		myLandParallaxScroll = 0;
		if (myXScrollDistance != 0) {
			// (myScrollX - start)/distance runs from 0 to -1, so the parallax scroll runs from
			// +radius at the start to -radius at the far end. With radius 31.76 and the scroll at
			// the start, it is 31.76.
			myLandParallaxScroll = 2 * (0.5f + (myScrollX - myXScrollStart) / myXScrollDistance) * myLandParallaxScrollRadius;
		}
		
		reflectParallax();
	}
	
	/**
	 * Returns landscape horizontal scroll
	 */
	public float getScrollX()
	{
		return myScrollX;
	}
	
	public float getLandParallaxScroll()
	{
		return myLandParallaxScroll;
	}

	/**
	 * Show sky at the top
	 */
	public void setWantSky(boolean wantSky)
	{
		if (myWantSky == wantSky) return;
		myWantSky = wantSky;
		// doLayout takes a different branch depending on this flag, so a change needs a new
		// layout.
		invalidate();
	}
	
	@Override
	public boolean wantSky() {
		return myWantSky;
	}
	
	@Override
	public boolean wantMist()
	{
		return false;
	}

	@Override
	public boolean wantSkyMist() {
		return true;
	}
	
	@Override
	public float getSunShineThroughLevel(float targetX, float targetY, float targetRadius)
	{
		return doGetSunShineThroughLevel(targetX, targetY, targetRadius);
	}
	
	protected float doGetSunShineThroughLevel(float targetX, float targetY, float targetRadius)
	{
		// Each early return gives 1, meaning full sun.
		if (!myLandPart.isAttached()) return 1;

		if (myLandPart.getDob() == null)
		{
			Log2.severeWithDetails("Landscape.doGetSunShineThroughLevel(), myLandPart.getDob() is null", "skipped, landscape=" + this + ", log...\n" + Log2.getLogText());
			return 1;
		}
		
		int horizonLevel = info.getManifest().getHorizonLevel();
		if (horizonLevel == -1) return 1;

		final Point2 centerPt = myTempPoint;
		float throughput = 0;
		centerPt.x = 0;
		centerPt.y = (int)(horizonLevel * getVectorScale());
		// The manifest horizon level, in vector units, is projected from the land display object
		// so it can be compared with the target coordinates.
		Point2 pt = Projection.project(myLandPart.getDob(), centerPt);
		float horizonY = pt.y;
		int samplesCount = 8;
		
		// The target center plus samples on the circle around it
		for (int i = 0; i < 1 + samplesCount; i++)
		{
			if (i == 0)
			{
				pt.x = targetX;
				pt.y = targetY;
			}
			else
			{
				double radius = targetRadius;
				double angle = (float)((i - 1) * Math.PI * 2.0 / samplesCount);
				pt.x = (float)(targetX + Math.sin(angle) * radius);
				pt.y = (float)(targetY + radius * Math.cos(angle));
			}

			// Only samples at least one pixel above the projected horizon can let light through.
			if (Math.ceil(pt.y) <= horizonY - 1)
			{
				throughput += 1 - doGetLandPointAlpha(pt.x, pt.y);
			}
		}

		// Scaling by 4/9 means three fully uncovered samples already reach 1.33, capped to 1,
		// while two give about 0.89.
		return Math.min(1.0f, throughput * 4 / 9);
	}

	protected float doGetLandPointAlpha(float x, float y)
	{
		// myTempPoint is scratch storage and its contents are overwritten here.
		Point2 pt = myTempPoint;
		pt.x = x;
		pt.y = y;
		pt = Projection.project(myLandPart.getDob(), pt, pt);
		// NaN distance gives a parallax factor of 1 and skips the rotation offset, leaving only
		// scroll and parallax scroll.
		Point2 shift = myLandPart.projectShiftAtDistance(Float.NaN);
		pt.x -= shift.x;
		pt.y -= shift.y;
		// 0.75 undoes DEFAULT_FLASH_SCALE, so the point is in the units that skyLine.isCovered
		// tests.
		pt.x *= 0.75f;
		pt.y *= 0.75f;
		
		return skyLine != null && skyLine.isCovered(pt) ? 1 : 0;
	}
	
	/**
	 * This setter and the next two do not invalidate; findParallaxFactorAtDistance reads the new
	 * values on its next call.
	 */
	public void setParallaxFocalLength(float value)
	{
		if (myParallaxFocalLength == value) return;
		myParallaxFocalLength = value;
	}
	
	public void setParallaxDistanceToLand(float value)
	{
		if (myParallaxDistanceToLand == value) return;
		myParallaxDistanceToLand = value;
	}
	
	public void setOwnParallaxAnimation(boolean value)
	{
		if (myOwnParallaxAnimation == value) return;
		myOwnParallaxAnimation = value;
	}
	
	public boolean isOwnParallaxAnimation()
	{
		return myOwnParallaxAnimation;
	}

	public void setParallaxRotation (float x, float y)
	{
		// Angles become offsets within plus or minus the radius; for example, x=π/2 with radius
		// x=40 gives 40.
		x = (float)(Math.sin(x) * myLandParallaxRadiusVector.x);
		y = (float)(Math.sin(y) * myLandParallaxRadiusVector.y);
		// The first call only creates the vector, so the comparison applies from the second call
		// on.
		if (myLandParallaxVector == null) myLandParallaxVector = new Point2(0, 0);
		else if (myLandParallaxVector.x == x && myLandParallaxVector.y == y) return;
		myLandParallaxVector.x = x;
		myLandParallaxVector.y = y;
		reflectParallax();
	}
	
	public Point2 getLandParallaxVector() {
		return myLandParallaxVector;
	}
	
	public void setLandParallaxRadiusVector(float x, float y)
	{
		if (myLandParallaxRadiusVector.x == x && myLandParallaxRadiusVector.y == y) return;
		myLandParallaxRadiusVector.x = x;
		myLandParallaxRadiusVector.y = y;
		// Layout depends on the radius for its scale and margins, hence invalidate rather than
		// only reflectParallax.
		invalidate();
	}
	
	public Point2 getLandParallaxRadiusVector() {
		return myLandParallaxRadiusVector;
	}

	public void setParallaxPercentOfScroll (float v)
	{
		// Takes effect at the next doLayout; nothing is invalidated.
		myParallaxPercentOfScroll = v;
	}
	
	protected void reflectParallax()
	{
		deepReflectParallax(myRootPart);
		onParallaxChange.dispatchEvent(null);
	}
	
	/**
	 * Descends until a part has a display object and no descendant that sets parallax; that part
	 * reflects parallax for its whole subtree, and parts without a display object just pass the
	 * walk to their children.
	 */
	private void deepReflectParallax(LandscapePart part) {
		if(part == null)
			return;
		
		if(!part.isParallaxSetInDescendant() && part.getDob() != null) {
			part.reflectParallax();
		} else {
			ArrayList<LandscapePart> children = part.myChildren;
			int len = children.size();
			for(int i = 0; i < len; i++) {
				LandscapePart child = children.get(i);
				deepReflectParallax(child);
			}
		}
	}

	public Point2 projectShiftAtDistance (float stageDistance, float scale)
    {
    	// The same Point2 is returned and overwritten on every call, so callers must copy it if
    	// they need to keep it.
    	Point2 result = myParallaxProjectResult;
    	// Scroll is turned from screen pixels into land-local units by dividing by the land scale.
    	result.x = myScrollX / myLandPart.getScale();
    	result.y = 0;

    	float srcF = findParallaxFactorAtDistance(stageDistance);
    	if(myYoStage.isParallaxEnabled()) {
			if(myLandParallaxVector != null) {
				if(!Float.isNaN(stageDistance)) {
					result.x -= (myLandParallaxVector.x) * getVectorScale() * srcF;
					result.y -= (myLandParallaxVector.y) * getVectorScale() * srcF;
				}
			}
		}
        result.x += (myLandParallaxScroll) / scale * srcF;

    	return result;
    }

	public float findParallaxFactorAtDistance(float stageDistance) {
		if(Float.isNaN(stageDistance))
			return 1;
		// With defaults D=500 and f=1, an object at 500 gets 1 and one at 250 gets 501/251, about
		// 2, so nearer objects shift more.
		return (myParallaxDistanceToLand + myParallaxFocalLength) / (stageDistance + myParallaxFocalLength);
	}
	
	/**
	 * Returns null until requestHorseSource has built the source for this kind.
	 */
	public ClipSet getHorseSource (final int kind) {
		return myHorseSources[kind];
	}
	
	public void requestHorseSource (final int kind, final ClipSet.Callback callback) {
		// A cached source is delivered at once; otherwise the atlas is built from the task now or
		// after its finish signal.
		if(myHorseSources[kind] != null) {
			callback.onReady(myHorseSources[kind]);
			return;
		}
		
		final AtlasTask task = myHorseAtlasTasks[kind];
		if(task.isFinished()) {
			requestHorseSource(kind, task, callback);
			return;
		}
		
		task.onFinishSignal.addEventListener(new EventListener() {
			@Override
			public void onEvent(Event e) {
				// The listener removes itself so it runs once per request.
				task.onFinishSignal.removeEventListener(this);
				requestHorseSource(kind, task, callback);
			}
		});
		
		if(!task.isRunning()) {
			task.start();
		}
	}
	
	private void requestHorseSource(final int kind, AtlasTask task, final ClipSet.Callback callback) {
		task.getAtlas(new AtlasTask.Listener() {
			@Override
			public void onReady(Atlas atlas) {
				// A null atlas, or sources cleared by dispose, both give the callback null.
				if(atlas == null) {
					callback.onReady(null);
				} else {
					if(myHorseSources == null) {
						Log2.severe("myHorseSources is null");
						callback.onReady(null);
						return;
					}
					myHorseSources[kind] = createHorseSource(kind, atlas);
					callback.onReady(myHorseSources[kind]);
				}
			}
		});
	}
	
	private ClipSet createHorseSource (int kind, Atlas atlas) {
		if(atlas == null)
			return null;
		ArrayList<Clip> clips = new ArrayList<Clip>();
		Horse.TrackInfo[] tracks = null;
		
		if(kind == 0) {
			tracks = Horse.HORSE_TRACKS_INFO;
		} else if(kind == 1) {
			tracks = Horse.COW_TRACKS_INFO;
		}
		
		for(int i = 0; i < tracks.length; i++) {
			Horse.TrackInfo trackInfo = tracks[i];
			
			int n = trackInfo.nframes;
			Frame[] frames = new Frame[n];
			for(int j = 0; j < n; j++) {
				// Frame names are the track name, an underscore, then the index padded by
				// Strings.pad.
				frames[j] = atlas.getFrame(trackInfo.name + "_" + Strings.pad(j));
			}
			
			Clip clip = new Clip(frames);
			clip.name = trackInfo.name;
			float density = 1;
			int assetDensity = frames[0].getImage().dpi;
			// -1 means the asset dpi is unknown, and density stays 1; otherwise pivots scale by
			// the asset scale relative to the scale at 1.
			if(assetDensity != -1) { 
				density = AppUtils.getScale(assetDensity) / AppUtils.getScale(1);
			}
			
			if(kind == 0) {
				// Horse pivots are authored at scale 0.5 and cow pivots below at 0.25; the "turn"
				// track gets an extra offset.
				float scale = 0.5f;
				float finalScale = density * scale;
				clip.setPivotX(28.5f * finalScale);
				clip.setPivotY(56 * finalScale);
				if(trackInfo.name == "turn") {
					clip.setPivotX(clip.getPivotX() + 11 * finalScale);
				}
			} else if(kind == 1) {
				float scale = 0.25f;
				float finalScale = density * scale;
				clip.setPivotX(59 * finalScale);
				clip.setPivotY(80 * finalScale);
				if(trackInfo.name == "turn") {
					clip.setPivotX(clip.getPivotX() + 32 * finalScale);
					clip.setPivotY(clip.getPivotY() - 2 * finalScale);
				}
			}
			
			clips.add(clip);
		}
		
		return new ClipSet(clips.toArray(new Clip[clips.size()]));
	}
	
	public void specialEvent(String event)
	{
		myRootPart.specialEvent(event);
	}
	
	public final ILandscapeHost getHost()
	{
		return myHost;
	}

	public final LandscapeRootPart getRootPart()
	{
		return myRootPart;
	}
	
	public final LandPart getLand()
	{
		return myLandPart;
	}
	
	public final YoStageModel getStageModel ()
	{
		return myYoStage.getModel();
	}
	
	public void setVectorScale(float value)
	{
		myVectorScale = value;
	}
	
	public float getVectorScale()
	{
		return myVectorScale;
	}
	
	public void nestAtDistance (DisplayContainer parent, DisplayObject child, float distance)
	{
		// Children run from far to near. Invisible ones are stepped over, and the child goes
		// before the first visible one that is closer. For example, distances 100, 50, 10 with 30
		// inserted give index 2, and an equal distance goes after the existing child.
		int index = 0;
		for(int i = 0; i < parent.children.size(); i++) {
			DisplayObject obj = parent.getChildAt(i);
			if(!obj.isVisible()) {
				index++;
				continue;
			}
			float objDistance = obj.distance;
			// A set pseudoZ overrides obj.distance and is converted with pixelsPerMeter.
			if(!Float.isNaN(obj.pseudoZ)) {
				objDistance = obj.pseudoZ / pixelsPerMeter;
			}
			if(objDistance < distance) break;
			index++;
		}
		
		parent.addChildAt(child, index);
	}
	
	public boolean isSeasonLoading()
	{
		return mySeasonLoadRequestCounter != 0;
	}
	
	public void notifyOnSeasonLoadStart()
	{
		mySeasonLoadRequestCounter++;
	}
	
	/**
	 * Every call must pair with notifyOnSeasonLoadStart; an extra finish drives the counter below
	 * zero and throws.
	 */
	public void notifyOnSeasonLoadFinish(Task task)
	{
		mySeasonLoadRequestCounter--;
		if (mySeasonLoadRequestCounter < 0) throw new RuntimeException("mySeasonLoadRequestCounter < 0");
		if(mySeasonLoadRequestCounter == 0) {
			onSeasonLoadFinish.dispatchEvent(null);
		}
	}
	
	public String getTextureDir()
	{
		String dir = this.dir;
		if(textureDpiDir != null) {
			// Yields dir alone, or dir, a slash, and the dpi subdirectory.
			dir += "/" + textureDpiDir;
		}
		return dir;
	}
	
	public void contentLoadTaskStart(Task task)
	{
		// Tasks join the watcher whose error state doLayout checks.
		myContentTask.add(task);
	}
	
	public void dispatchHostEvent(LandscapeHostEvent push)
	{
		onHostEvent.dispatchEvent(push);
	}
	
	protected void doAttach()
	{

	}
	
	protected void doInit()
	{

	}
	
	protected void doContributePreloadTask(CompositeTask task, YoStage stage)
	{

	}
	
	protected void doStageModelChange(YoStageModelDelta delta)
	{

	}
	
	protected void doInfoChange(LandscapeInfoDelta delta)
	{

	}
	
	protected void doOptionsChange()
	{

	}
	
	protected void doRetryContent()
	{

	}
	
	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta)((EventMessage)e).data;
			// The subclass sees the delta before the root part; any exception is logged, not
			// rethrown, so the event dispatch goes on.
			try {
				doStageModelChange(delta);
				myRootPart.stageModelChange(delta);
			}
			catch (Exception e2) {
				Log2.error("Landscape.onStageModelChange(), landscape=" + Landscape.this + ", errorId=" + e2.getMessage() + "\n" +
						"stack trace...\n" + ObjectUtils.getStackTrace(e2)
						);
			}
		}
	};
	
	private EventListener onInfoChange = new EventListener() {
		@Override
		public void onEvent(Event event)
		{
			LandscapeInfoDelta delta = (LandscapeInfoDelta)((EventMessage)event).data;
			doInfoChange(delta);
			
			// Invalidation comes after the subclass hook so layout sees the updated info.
			invalidate();
		}
	};
	private EventListener onOptionsChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			doOptionsChange();
		}
	};

	public boolean isInitialised() {
		return myIsInitialised;
	}
	
	public YoStage getYoStage()
	{
		return myYoStage;
	}
	
	public void setupScreenshot(String path)
	{
		
	}
	
	public void setupVideoCapture(String path)
	{
		
	}
	
	public static void addHouseSmokePart (LandscapePart landPart, float x, float y, float scale) {
		// DISABLE_SMOKE is a static switch shared by every landscape.
		if(DISABLE_SMOKE)
			return;
		HouseSmokePart smoke = new HouseSmokePart(scale);
		smoke.setLocation(x, y);
		landPart.add(smoke);
	}
	
	public void setClimateId(String climateId) {
		myClimateId = climateId;
	}
	
	public String getClimateId() {
		return myClimateId;
	}
	
	public SkyPart getSkyPart() {
		return mySkyPart;
	}
	
	public static boolean DISABLE_SMOKE = false;
	
	@Override
	public String toString() {
		return super.toString();
	}

	public void retryContent() {
		// The subclass retries first, then the root part passes the retry on.
		doRetryContent();
		myRootPart.retryContent();
	}

	public CompositeTask getContentTask() {
		return myContentTask;
	}
}
