/*
 * Builds the moon from two atlas images centred on their pivots, so scaling and rotation of the
 * container turn around the moon's middle. A dark-side disc comes first in child order, and a
 * 15-frame phase clip follows it. The atlas must be set before init, and init must have built both
 * children before setDarkSideColor or setPhase is called.
 */
package yo.lib.stage.sky.space;

import rs.lib.color.ColorTransformUtil;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.Image;
import rs.lib.graphics.MovieClip;
import rs.lib.graphics.RootDisplayObject;
import rs.lib.graphics.Texture;
import rs.lib.texture.TextureAtlas;
import rs.lib.util.Strings;

public class Moon extends DisplayObjectContainer {
	public TextureAtlas atlas;
	private static final int FRAME_COUNT = 15;
	private MovieClip myBody;
	private Image myDarkSide;

	public Moon() {
		this.name = "Moon";
	}

	public void init() {
		// Without an atlas, nothing is built and both children stay null.
		if (this.atlas == null) return;
		Texture[] bodyTextures = new Texture[FRAME_COUNT];
		for(int i = 0; i < FRAME_COUNT; ++i)
			bodyTextures[i] = this.atlas.getTexture("moon_phase_" + Strings.pad(i));
		this.myDarkSide = new Image(this.atlas.getTexture("moon_back"));
		this.myDarkSide.name = "darkSide";
		this.myDarkSide.setPivotX(this.myDarkSide.getWidth() / 2f);
		this.myDarkSide.setPivotY(this.myDarkSide.getHeight() / 2f);
		this.addChild(this.myDarkSide);

		this.myBody = new MovieClip(bodyTextures);
		this.myBody.setFrame(14);
		this.myBody.setPivotX(this.myBody.getWidth() / 2f);
		this.myBody.setPivotY(this.myBody.getHeight() / 2f);
		this.myBody.blendMode = 1;
		this.addChild(this.myBody);
	}

	public void setDarkSideColor(int color) {
		float[] t = RootDisplayObject.getInstance().tempColorTransform;
		ColorTransformUtil.setTintAlpha(t, color, 0, 1);
		this.myDarkSide.setColorTransform(t);
	}

	public void setPhase(float phase) {
		// Maps phase 0..1 onto frames 0..14 with rounding: a phase of 0.5 gives frame 7, and 0.97
		// gives 13.58, which rounds to 14.
		int frameIndex = Math.round(phase * 14);
		this.myBody.setFrame(frameIndex);
	}

	public MovieClip getBody() {
		return this.myBody;
	}
}
