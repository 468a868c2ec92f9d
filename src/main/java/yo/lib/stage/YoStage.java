package yo.lib.stage;

import rs.lib.graphics.Stage;
import rs.lib.ui2.Box;

import yo.lib.stage.model.YoStageModel;

/**
 * The scene's box on the display tree: it shows the stage model through a landscape and the sky,
 * drawn by the renderer. The model's clock ticks while the stage's content plays.
 */
public class YoStage extends Box {
	private final YoStageModel myModel;
	private final Stage myRenderer;
	private YoStageTextures myTextures;
	private boolean myIsParallaxEnabled = false;
	private int myHudDisclosureY = 0;

	public YoStage(YoStageModel model, Stage renderer) {
		myModel = model;
		myRenderer = renderer;
	}

	public YoStageModel getModel() {
		return myModel;
	}

	public Stage getRenderer() {
		return myRenderer;
	}

	/**
	 * Made on first use, under the model's clip folder as it is then.
	 */
	public YoStageTextures getTextures() {
		if (myTextures == null) myTextures = new YoStageTextures(myRenderer, myModel.clipDir);
		return myTextures;
	}

	/**
	 * The landscape and sky shift as the device tilts; a change shows at the next layout.
	 */
	public boolean isParallaxEnabled() {
		return myIsParallaxEnabled;
	}

	public void setParallaxEnabled(boolean value) {
		myIsParallaxEnabled = value;
	}

	/**
	 * The stage y from which the host's controls cover the scene; the sky is fitted above it.
	 */
	public int getHudDisclosureY() {
		return myHudDisclosureY;
	}

	@Override
	protected void doContentPlay(boolean value) {
		myModel.ticker.setPlay(value);
	}
}
