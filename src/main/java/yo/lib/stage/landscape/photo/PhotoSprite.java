package yo.lib.stage.landscape.photo;

import rs.lib.graphics.GlTexture;
import rs.lib.graphics.Rectangle;
import rs.lib.graphics.Sprite;
import rs.lib.graphics.Stage;
import rs.lib.graphics.Texture;

import yo.lib.stage.landscape.DepthInfo;
import yo.lib.stage.model.YoStageModel;

/**
 * The photo of a photo landscape, the size of its texture. Its depth map (near is bright) and
 * parallax map tell the renderer how far to move each pixel for the parallax offset, within the
 * parallax radius, around the focus depth.
 */
public class PhotoSprite extends Sprite {
    private final Stage myRenderer;
    private final YoStageModel myStageModel;
    private final DepthInfo myDepthInfo;
    private final GlTexture myDepthTexture;
    private final GlTexture myParallaxTexture;
    /**
     * -1 leaves the number of search steps to the renderer.
     */
    private int myParallaxQuality = -1;
    private float myParallaxFocus = 0;
    private float myParallaxOffsetX = 0;
    private float myParallaxOffsetY = 0;
    private float myParallaxRadiusX = 0;
    private float myParallaxRadiusY = 0;

    public PhotoSprite(Stage renderer, YoStageModel stageModel, DepthInfo depthInfo, GlTexture photoTexture, GlTexture depthTexture, GlTexture parallaxTexture) {
        // The sprite covers the whole texture, so its size is the photo's.
        super(new Texture(photoTexture, new Rectangle(0, 0, photoTexture.getWidth(), photoTexture.getHeight())));
        myRenderer = renderer;
        myStageModel = stageModel;
        myDepthInfo = depthInfo;
        myDepthTexture = depthTexture;
        myParallaxTexture = parallaxTexture;
    }

    /**
     * Steps of the displacement search, -1 for the renderer's default.
     */
    public void setParallaxQuality(int value) {
        myParallaxQuality = value;
    }

    /**
     * The depth, 0 at the front to 1 at the back, that stays in place.
     */
    public void setParallaxFocus(float value) {
        myParallaxFocus = value;
    }

    /**
     * The offset is stored as given, without clamping to the radius.
     */
    public void setParallaxOffset(float x, float y) {
        myParallaxOffsetX = x;
        myParallaxOffsetY = y;
    }

    /**
     * Each axis is stored on its own, so x and y may differ.
     */
    public void setParallaxRadius(float x, float y) {
        myParallaxRadiusX = x;
        myParallaxRadiusY = y;
    }
}
