/*
 * Builds the sun from two centred atlas images: a body from the "moon_back" texture at half scale,
 * and a crown added after it. Without an atlas, nothing is built and getBody and getCrown return
 * null.
 */
package yo.lib.stage.sky.space;

import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.Image;
import rs.lib.texture.TextureAtlas;

public class Sun extends DisplayObjectContainer {
	public TextureAtlas atlas;
	private Image myBody;
	private Image myCrown;

	public Sun() {
		this.name = "Sun";
	}

	public void init() {
		if(this.atlas == null) return;
		this.myBody = new Image(this.atlas.getTexture("moon_back"));
		this.myBody.setPivotX(this.myBody.getWidth() / 2f);
		this.myBody.setPivotY(this.myBody.getHeight() / 2f);
		this.myBody.setScaleX(0.5f);
		this.myBody.setScaleY(0.5f);
		this.addChild(this.myBody);

		this.myCrown = new Image(this.atlas.getTexture("crown"));
		this.myCrown.setPivotX(this.myCrown.getWidth() / 2f);
		this.myCrown.setPivotY(this.myCrown.getHeight() / 2f);
		this.addChild(this.myCrown);
	}

	public Image getBody() {
		return this.myBody;
	}

	public Image getCrown() {
		return this.myCrown;
	}
}
