/*
 * Builds a single quad in init and colours its top and bottom from the overcast gradient. Each sky
 * change then re-lays out the box, setting the quad's opacity from the weather's overcast
 * transition phase and stretching it over the box. doLayout does nothing until init has run.
 */
package yo.lib.stage.sky.clouds;

import java.util.ArrayList;

import rs.lib.event.EventMessage;
import rs.lib.gradient.GradientPoint;
import rs.lib.graphics.Quad;

import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;
import yo.lib.stage.sky.model.SkyModel;

/**
 * The grey sheet of an overcast sky, drawn over the clear sky as the clouds close in.
 */
public class OvercastBox extends SkyPartBox {
	private Quad mySheet;

	public OvercastBox(Sky sky) {
		super(sky);
		name = "OvercastBox";
	}

	public void init() {
		ArrayList<GradientPoint> gradient = SkyModel.getOvercastGradient();
		mySheet = new Quad();
		// Vertices 0 and 1 take the first gradient colour and 2 and 3 the second, so the gradient
		// needs at least two points.
		mySheet.setVertexColor(0, gradient.get(0).color);
		mySheet.setVertexColor(1, gradient.get(0).color);
		mySheet.setVertexColor(2, gradient.get(1).color);
		mySheet.setVertexColor(3, gradient.get(1).color);
		addChild(mySheet);
		invalidate();
	}

	@Override
	protected void doSkyChange(EventMessage event) {
		invalidate();
	}

	@Override
	protected void doLayout() {
		if (mySheet == null) return;
		float phase = getStageModel().momentModel.weather.sky.getOvercastTransitionPhase();
		// At phase 0 the quad is hidden rather than drawn transparent; at phase 0.5 it shows half
		// opaque.
		mySheet.setVisible(phase > 0);
		mySheet.setAlpha(phase);
		mySheet.setWidth(getWidth());
		mySheet.setHeight(getHeight());
	}
}
