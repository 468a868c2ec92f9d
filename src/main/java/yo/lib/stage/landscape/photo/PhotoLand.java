/*
 * Shows a landscape photo as a land layer. A PhotoLoadTask loads the photo and optional depth and
 * parallax textures, and the result is wrapped in a PhotoSprite inside a container that is tinted
 * with the ambient sky light. Loading starts in one of two ways: from the end of the preload
 * chain, or, when the landscape is not yet initialised, directly from onLandscapeInit.
 * onPhotoLoadFinish installs the content, applies the manifest's rotation, horizon and vector
 * scale, and fades the content in when the layer is attached. Parallax offset and radius come from
 * the landscape's vectors. Debug setters override the manifest's quality, focus and radius and
 * push the recomputed values to the sprite and the sky.
 */
package yo.lib.stage.landscape.photo;

import rs.lib.Log2;
import rs.lib.color.ColorTransformUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.DisplayStub;
import rs.lib.graphics.GlTexture;
import rs.lib.graphics.Point2;
import rs.lib.task.CompositeTask;
import rs.lib.task.DelayTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.util.Timer;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.DepthInfo;
import yo.lib.stage.landscape.LandPart;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeStubOfSky;
import yo.lib.stage.landscape.ParallaxInfo;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.sky.SkyPart;

/**
 * Light reflection is done via color transform in a content image.
 */
public class PhotoLand extends LandPart {
    private static final String LOG_TAG = "PhotoLand";

    /**
     * Container that holds the photo sprite; it stays null until a load succeeds, and its presence
     * gates lighting, parallax, attach and retry.
     */
    private DisplayObject myContent;
    /**
     * Set in onPhotoLoadFinish; receives the parallax offset, radius, quality and focus.
     */
    private PhotoSprite myPhotoSprite;

    /**
     * True while onLandscapeInit is registered on myLandscape.onInit; doStart checks it to avoid a
     * second registration and doDispose uses it to unregister.
     */
    private boolean myIsWaitingForLandscapeInit;
    /**
     * Local switch that doReflectParallax ANDs with the stage's parallax flag; it also gates the
     * sky vertical shift.
     */
    private boolean myIsParallaxEnabled;

    /**
     * Non-null while a load is pending; cleared on finish, failure or dispose.
     */
    private PhotoLoadTask myPhotoLoadTask;

    /**
     * Replaced in updateLight by the array returned from myContent.requestColorTransform.
     */
    private float[] colorTransform = ColorTransformUtil.create();

    /**
     * Filled from the texture size according to the manifest rotation in onPhotoLoadFinish.
     */
    private Point2 myRotationShift = new Point2();

    /**
     * Alpha passed to applyLight; kept in 0..1 and raised by fade ticks.
     */
    private float myContentAlpha = 1;

    /**
     * The textures come from the load task and are disposed in doDispose.
     */
    private GlTexture myPhotoTexture;
    private GlTexture myDepthTexture;
    private GlTexture myParallaxTexture;
    /**
     * Scratch point reused by updateLandscapeParallaxRadius.
     */
    private Point2 myTempPoint = new Point2();
    /**
     * -1 means no debug override of the manifest quality.
     */
    private int myDebugParallaxQuality = -1;
    /**
     * NaN means no debug override of the manifest focus.
     */
    private float myDebugParallaxFocus = Float.NaN;
    /**
     * Null means no debug override; otherwise the values are factors applied to the base radius.
     */
    private Point2 myDebugParallaxRadius = null;
    /**
     * Exists only while a fade-in runs.
     */
    private DisplayStub mySkyStub;

    public PhotoLand(String ID) {
        super(ID);
    }

    /**
     * Appends a "successive" end task to the preload chain; when it finishes, the photo load is
     * queued into the same composite inside a DelayTask built with 2000.
     */
    @Override
    protected void doContributePreloadTask(CompositeTask preloadTask, YoStage stage) {
        Task onEndTask = new CompositeTask();
        onEndTask.setName("end");
        onEndTask.onFinishCallback = new Task.FinishCallback() {
            @Override
            public void onFinish(TaskEvent e) {
                // Without landscape init the load is deferred, and onLandscapeInit later starts it
                // directly rather than through the preload chain.
                if (!myLandscape.isInitialised()) {
                    myLandscape.onInit.addListener(onLandscapeInit);
                    myIsWaitingForLandscapeInit = true;
                    return;
                }
                // A local path is required here; without one the preload aborts with a
                // RuntimeException.
                if (myLandscape.info.getLocalPath() == null) {
                    throw new RuntimeException("myLandscapeInfo.localPath misssing");
                }
                myPhotoLoadTask = createPhotoLoadTask();

                DelayTask task = new DelayTask(2000, myPhotoLoadTask);
                preloadTask.add(task);
            }
        };
        preloadTask.add(onEndTask, false, "successive");
    }

    @Override
    protected void doDispose() {
        // Unregistering first keeps a late init event from starting a load on a disposed part.
        if (myIsWaitingForLandscapeInit) {
            myIsWaitingForLandscapeInit = false;
            myLandscape.onInit.removeListener(onLandscapeInit);
        }

        if (myContent != null) {
            myContent.dispose();
            myContent = null;
        }

        if (myPhotoTexture != null) {
            myPhotoTexture.dispose();
            myPhotoTexture = null;
        }

        if (myDepthTexture != null) {
            myDepthTexture.dispose();
            myDepthTexture = null;
        }

        if (myParallaxTexture != null) {
            myParallaxTexture.dispose();
            myParallaxTexture = null;
        }

        if (myPhotoLoadTask != null) {
            myPhotoLoadTask.cancel();
            myPhotoLoadTask = null;
        }

        // Stopping the timer and removing the tick listener keeps onFadeTick from calling
        // updateLight after disposal.
        if (myFadeInTimer != null) {
            myFadeInTimer.stop();
            myFadeInTimer.tickEvent.removeListener(onFadeTick);
            myFadeInTimer = null;
        }

        if (mySkyStub != null) {
            mySkyStub.dispose();
            mySkyStub = null;
        }
    }

    @Override
    protected void doInit() {
        super.doInit();

        // Placeholder size, with the horizon at the bottom edge, until onPhotoLoadFinish sets the
        // real texture size and horizon.
        setSize(1024, 768);
        setSkyHorizonLevel(getHeight());
        getLandscape().setWantSky(true);
    }

    @Override
    protected void doStart() {
        // Registers for landscape init only when the info has no URL and no registration is
        // already active.
        if (getLandscape().info.getUrl() != null || myIsWaitingForLandscapeInit) {
            return;
        }
        myIsWaitingForLandscapeInit = true;
        myLandscape.onInit.addListener(onLandscapeInit);
    }

    @Override
    protected void doRetryContent() {
        // Retries only when nothing is installed and a URL exists; unlike the preload path, it
        // starts the task immediately.
        if (myContent != null) {
            return;
        }
        if (getLandscape().info.getUrl() == null) {
            return;
        }
        myPhotoLoadTask = createPhotoLoadTask();
        myPhotoLoadTask.start();
    }

    @Override
    protected void doAttach() {
        super.doAttach();
        if (myContent == null) {
            return;
        }
        this.getContentContainer().addChild(myContent);
        // Reapplies light so the tint matches the current stage model and fade alpha.
        updateLight();
    }

    @Override
    protected void doDetach() {
        if (myContent != null) {
            this.getContentContainer().removeChild(myContent);
        }

        super.doDetach();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        // Only light changes, or a full change, affect this layer.
        if (delta.all || delta.light) {
            updateLight();
        }
    }

    private void updateLight() {
        if (myContent == null) return;
        // apply skylight to content color transform
        int skyColor = this.stageModel.light.getAmbientLightColor();
        this.colorTransform = myContent.requestColorTransform();
        // Example: at the start of fadeIn, alpha is 0, so the content is applied fully transparent
        // with the sky colour.
        ColorTransformUtil.applyLight(this.colorTransform, skyColor, myContentAlpha);
        myContent.applyColorTransform();
    }

    @Override
    protected void doReflectParallax() {
        if (myContent == null) return;
        // Content follows the scroll in unscaled units; for example, scrollX 100 at scale 0.5
        // gives x 200.
        float dx = myLandscape.getScrollX() / this.myScale;
        Point2 lpr = myLandscape.getLandParallaxRadiusVector();

        boolean isParallaxEnabled = myLandscape.getYoStage().isParallaxEnabled() && myIsParallaxEnabled;

        if (isParallaxEnabled) {
            float parallaxScale = myLandscape.getVectorScale();
            Point2 lpv = myLandscape.getLandParallaxVector();
            // Factor for myParallaxDistance; offset and radius are the landscape vectors times the
            // vector scale times this factor.
            float f = myLandscape.findParallaxFactorAtDistance(myParallaxDistance); // parallax factor
            float px = 0;
            float py = 0;

            // With no parallax vector the offset stays 0 while the radius is still applied; the y
            // offset is negated.
            if (lpv != null) {
                px = lpv.x * parallaxScale * f; // parallax offset
                py = -lpv.y * parallaxScale * f;
            }

            myPhotoSprite.setParallaxOffset(px, py);

            // Example: lpr.x 10, vector scale 2 and factor 0.5 give rx 10.
            float rx = lpr.x * parallaxScale * f; // radius of parallax displacement
            float ry = lpr.y * parallaxScale * f;

            myPhotoSprite.setParallaxRadius(rx, ry);
        }
        else {
            // When parallax is disabled, both radius and offset are zeroed so the sprite shows no
            // displacement.
            myPhotoSprite.setParallaxRadius(0, 0);
            myPhotoSprite.setParallaxOffset(0, 0);
        }

        myContent.setX(dx);
        myContent.setY(0);
    }

    public void fadeIn() {
        myContentAlpha = 0;
        updateLight();

        // Ticks every 16; onFadeTick raises the alpha until it reaches 1.
        myFadeInTimer = new Timer(16);
        myFadeInTimer.tickEvent.addListener(onFadeTick);
        myFadeInTimer.start();

        // Stub inserted at index 0, behind the photo, spanning from 4 px above the horizon down to
        // the bottom while the photo is transparent.
        mySkyStub = new LandscapeStubOfSky(myLandscape);
        float y = getSkyHorizonLevel();
        mySkyStub.setY(y - 4); // stub starts 4 px above the horizon
        mySkyStub.setWidth(getWidth());
        mySkyStub.setHeight(getHeight() - getSkyHorizonLevel());
        getContentContainer().addChildAt(mySkyStub, 0);
    }

    private PhotoLoadTask createPhotoLoadTask() {
        LandscapeInfo i = getLandscape().info;
        // The cast requires the landscape to be a PhotoLandscape.
        PhotoLandscape photoLandscape = (PhotoLandscape) getLandscape();
        PhotoLoadTask t = new PhotoLoadTask(photoLandscape, i);

        t.onStartSignal.addListener(new EventListener() {
            @Override
            public void onEvent(Event e) {
                // The listener removes itself so contentLoadTaskStart runs once for this task.
                t.onStartSignal.removeListener(this);
                myLandscape.contentLoadTaskStart(t);
            }
        });

        t.onFinishCallback = onPhotoLoadFinish;
        return t;
    }

    private EventListener onLandscapeInit = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // Unregisters itself and starts the load directly, outside any preload chain.
            myIsWaitingForLandscapeInit = false;
            myLandscape.onInit.removeListener(onLandscapeInit);
            myPhotoLoadTask = createPhotoLoadTask();
            myPhotoLoadTask.start();
        }
    };

    private EventListener onFadeTick = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // With a delta of 16 per tick, alpha grows by about 0.027 and exceeds 1 after 38
            // ticks.
            myContentAlpha += myFadeInTimer.getDelta() / 600f;
            // On completion the alpha is clamped, the timer is released and the sky stub is
            // removed; updateLight below still applies the final alpha of 1.
            if (myContentAlpha > 1) {
                myContentAlpha = 1;
                myFadeInTimer.stop();
                myFadeInTimer.tickEvent.removeListener(this);
                myFadeInTimer = null;

                if (mySkyStub != null) {
                    mySkyStub.dispose();
                    mySkyStub = null;
                }
            }

            updateLight();
        }
    };
    private Timer myFadeInTimer;

    private Task.FinishCallback onPhotoLoadFinish = new Task.FinishCallback() {
        @Override
        public void onFinish(TaskEvent e) {
            // On failure the content stays null, so doRetryContent may try again.
            if (!myPhotoLoadTask.isSuccess()) {
                myPhotoLoadTask = null;
                return;
            }

            myPhotoTexture = myPhotoLoadTask.getTexture();
            Log2.log(LOG_TAG + ", texture size=" + myPhotoTexture.getWidth() + ", " + myPhotoTexture.getHeight());

            // The container wraps the sprite so that rotation is applied to the container.
            DisplayObjectContainer c = new DisplayObjectContainer();
            myContent = c;
            myDepthTexture = myPhotoLoadTask.getDepthTexture();

            if (myDepthTexture != null) {
                Log2.log("myDepthTexture size=" + myDepthTexture.getWidth() + ", " + myDepthTexture.getHeight());
            }

            myParallaxTexture = myPhotoLoadTask.getParallaxTexture();
            if (myParallaxTexture != null) {
                Log2.log("myParallaxTexture size=" + myParallaxTexture.getWidth() + ", " + myParallaxTexture.getHeight());
            }

            DepthInfo dpt = PhotoLand.this.getLandscape().info.getManifest().getDepthInfo();
            // The depth and parallax textures may be null; the manifest's depth info goes to the
            // sprite with them.
            PhotoSprite photoSprite = new PhotoSprite(myLandscape.getYoStage().getRenderer(), stageModel, dpt, myPhotoTexture, myDepthTexture, myParallaxTexture);
            myPhotoSprite = photoSprite;

            // set default parallax quality
            int quality = findQuality();
            myPhotoSprite.setParallaxQuality(quality);

            // set default parallax focus
            float focus = findFocus();
            myPhotoSprite.setParallaxFocus(focus);

            c.addChild(photoSprite);

            LandscapeInfo i = PhotoLand.this.getLandscape().info;

            // rotation
            int rotation = i.getManifest().getRotation();

            // Multiples of 90 pass this check, but only 0, 90, 180, 270 and 360 are handled;
            // values such as -90 or 450 reach the final branch and throw.
            if (rotation % 90 != 0) {
                throw new RuntimeException("Rotation must be a multiple of 90, rotation=" + rotation);
            }

            if (rotation == 0) {
                myRotationShift.x = 0;
                myRotationShift.y = 0;
            }
            else if (rotation == 90) {
                myRotationShift.x = myPhotoTexture.getHeight();
                myRotationShift.y = 0;
            }
            else if (rotation == 180) {
                myRotationShift.x = myPhotoTexture.getWidth();
                myRotationShift.y = myPhotoTexture.getHeight();
            }
            else if (rotation == 270) {
                myRotationShift.x = 0;
                myRotationShift.y = Math.max(myPhotoTexture.getWidth(), myPhotoTexture.getHeight());
            }
            else if (rotation == 360) {
                myRotationShift.x = 0;
                myRotationShift.y = 0;
            } else {
                throw new RuntimeException("Unexpected rotation value=" + rotation);
            }

            // Degrees to radians; 90 gives about 1.5708.
            float angle = (float) (rotation * Math.PI / 180.0);
            myContent.setRotation(angle);

            // position
            setSize(myPhotoTexture.getWidth(), myPhotoTexture.getHeight());

            float scale = myPhotoLoadTask.scale;
            // The manifest horizon is scaled by the load scale and truncated; scale 0.5 with
            // horizon 601 gives 300.
            int horizonLevel = (int) (scale * i.getManifest().getHorizonLevel());
            setSkyHorizonLevel(horizonLevel);

            // The load scale becomes the landscape vector scale, which the parallax maths read as
            // parallaxScale.
            getLandscape().setVectorScale(scale);
            getLandscape().setWantSky(i.getManifest().wantSky());

            // Needs myPhotoSprite and the load scale set, since findLandscapeParallaxRadiusVector
            // returns early without the sprite and divides by the vector scale.
            updateLandscapeParallaxRadius();

            myPhotoLoadTask = null;

            // When detached, doAttach adds the content later, and in that case no fade-in runs.
            if (myIsAttached) {
                getContentContainer().addChild(myContent);
                myLandscape.invalidate();
            }

            if (!myIsAttached) return;

            fadeIn();
        }
    };

    @Override
    public void setScale(float scale) {
        super.setScale(scale);
        // The sky shift uses getScale, so it is recomputed here.
        updateSkyVerticalShift();
    }

    private ParallaxInfo getParallaxInfo() {
        return myLandscape.info.getManifest().getParallaxInfo();
    }

    public void setDebugParallaxQuality(int value) {
        // Unchanged values are ignored; for focus, a NaN never equals itself, so setting NaN again
        // still updates.
        if (myDebugParallaxQuality == value) return;
        myDebugParallaxQuality = value;
        updateParallaxQuality();
    }

    public void setDebugParallaxFocus(float value) {
        if (myDebugParallaxFocus == value) return;
        myDebugParallaxFocus = value;
        updateFocus();
    }

    private void updateParallaxQuality() {
        if (myPhotoSprite == null) return;
        int quality = findQuality();
        myPhotoSprite.setParallaxQuality(quality);
    }

    private void updateFocus() {
        if (myPhotoSprite == null) return;
        float focus = findFocus();
        if (Float.isNaN(focus)) {
            // The sprite receives 0 instead of NaN.
            focus = 0;
        }
        myPhotoSprite.setParallaxFocus(focus);
        updateSkyVerticalShift();
    }

    private int findQuality() {
        // The manifest quality is used if present, else -1; any debug value other than -1
        // overrides it.
        int value = -1;
        ParallaxInfo i = getParallaxInfo();

        if (i != null) {
            value = i.getQuality();
        }

        // override with debug value
        if (myDebugParallaxQuality != -1) {
            value = myDebugParallaxQuality;
        }

        return value;
    }

    private float findFocus() {
        // Defaults to 0 without parallax info; a debug value that is not NaN overrides it.
        float focus = 0;
        ParallaxInfo i = getParallaxInfo();

        if (i != null) {
            focus = i.getFocus();
        }

        // override with debug value
        if (!Float.isNaN(myDebugParallaxFocus)) {
            focus = myDebugParallaxFocus;
        }

        return focus;
    }

    private void updateLandscapeParallaxRadius() {
        // If the sprite is null, myTempPoint is not written and keeps its previous values; the
        // radius is set before the two calls below because both read it.
        findLandscapeParallaxRadiusVector(myTempPoint);
        myLandscape.setLandParallaxRadiusVector(myTempPoint.x, myTempPoint.y);
        doReflectParallax();
        updateSkyVerticalShift();
    }

    private void findLandscapeParallaxRadiusVector(Point2 result) {
        if (myPhotoSprite == null) return;

        float parallaxScale = myLandscape.getVectorScale();
        // Example: a texture 2000 wide at vector scale 2 is 1000 on screen, so the radius is 50; a
        // factor of (1, 0.5) gives (50, 25).
        float widthOnScreen = (1.0f * myPhotoTexture.getWidth()) / parallaxScale;
        float radius = widthOnScreen * 0.05f; // 5% of width

        // apply photo specific radius
        float rx = 0;
        float ry = 0;
        ParallaxInfo i = getParallaxInfo();
        if (i != null) {
            Point2 v = i.getRadiusFactor();
            rx = v.x * radius;
            ry = v.y * radius;
        }

        // override with debug value
        if (myDebugParallaxRadius != null) {
            rx = myDebugParallaxRadius.x * radius;
            ry = myDebugParallaxRadius.y * radius;
        }

        result.x = rx;
        result.y = ry;
    }


    private void updateSkyVerticalShift() {
        SkyPart sky = myLandscape.getSkyPart();
        float parallaxScale = myLandscape.getVectorScale();

        float v = 0;
        if (myIsParallaxEnabled) {
            float focus = findFocus();
            if (!Float.isNaN(focus)) {
                // Example: focus 0.3 and ry 20 give max(6, 14), which is 14; when parallax is
                // disabled, the shift is 0.
                float ry = myLandscape.getLandParallaxRadiusVector().y * parallaxScale * this.getScale();
                float d = focus * ry;
                float dd = (1 - focus) * ry;
                v = Math.max(d, dd);
            }
        }

        sky.setVerticalShift(v);
    }

    public void setParallaxEnabled(boolean value) {
        // Unchanged values are ignored; the sky shift is not recomputed here.
        if (myIsParallaxEnabled == value) return;

        myIsParallaxEnabled = value;
        doReflectParallax();
    }

    public void setDebugParallaxRadius(Point2 point2) {
        if (point2 == null) {
            myDebugParallaxRadius = null;
        } else {
            if (myDebugParallaxRadius == null) {
                myDebugParallaxRadius = new Point2();
            }

            // The coordinates are copied into this part's own point; null clears the override, and
            // the radius is then recomputed.
            myDebugParallaxRadius.x = point2.x;
            myDebugParallaxRadius.y = point2.y;
        }

        updateLandscapeParallaxRadius();
    }

    public boolean haveParallaxTexture() {
        return myParallaxTexture != null;
    }

    public boolean isContentInstalled() {
        return myContent != null;
    }
}
