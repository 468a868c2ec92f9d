/*
 * Draws the sky gradient as up to three vertically stacked quads, one per pair of adjacent
 * gradient points from the SkyModel. Model changes and becoming visible call update, which shows
 * the quads unless the overcast transition phase is exactly 1 and then invalidates the box.
 * doValidate rebuilds colours and geometry for the current size.
 */
package yo.lib.stage.sky;

import java.util.ArrayList;

import rs.lib.gradient.GradientPoint;
import rs.lib.event.EventMessage;
import rs.lib.graphics.Container;
import rs.lib.graphics.Quad;

public class SkySheetBox extends SkyPartBox {
	
	private Container myContainer = new Container();
	private Quad[] myQuads;
	
	public SkySheetBox (Sky sky) {
		super(sky);
		addChild(myContainer);
		// At construction these are the box's initial sizes; the real sizes are applied in
		// doValidate.
		float w = myWidth;
		float h = myHeight;
		myQuads = new Quad[3];
		for (int i = 0; i < 3; i++) {
			Quad q = new Quad();
			q.name = "quad_" + i;
			q.setWidth(w);
			q.setHeight(h);
			myQuads[i] = q;
			myContainer.addChild(q);
		}
	}

	@Override
	protected void doSkyChange (EventMessage e) {
		update();
	}

	@Override
	protected void doContentVisible (boolean value) {
		if (!value) return;
		update();
	}
	
	private void update () {
		float phase = getStageModel().momentModel.weather.sky.getOvercastTransitionPhase();
		// The sheet is drawn only when it is visible and the overcast phase is not exactly 1.
		boolean v = phase != 1 && isContentVisible();
		myContainer.setVisible(v);
		if (v) invalidate();
	}

	@Override
	protected void doValidate() {
		float h = getHeight();
		ArrayList<GradientPoint> g = getSkyModel().getGradient();
		// A gradient with count points fills count-1 quads, so at most four points fit the three
		// quads.
		int count = g.size();
		int topColor = g.get(0).color;
		int bottomColor;
		float totalHeight = 0;
		for (int i = 1; i < count; i++) {
			GradientPoint c = g.get(i);
			Quad q = myQuads[i - 1];
			q.setVisible(true);
			bottomColor = c.color;
			q.setVertexColor(0, topColor);
			q.setVertexColor(1, topColor);
			q.setVertexColor(2, bottomColor);
			q.setVertexColor(3, bottomColor);
			q.setX(0);
			q.setY(totalHeight);
			q.setWidth(Math.round(getWidth()));
			// The ratio is on a 0..255 scale, measured against the running total; with h = 400 and
			// ratios 128 then 255, the heights are floor(200.78) = 200 and 400 - 200 = 200.
			q.setHeight(Math.round((int)Math.floor(c.ratio * h / 255.0F) - totalHeight));
			totalHeight += q.getHeight();
			topColor = c.color;
		}
		// Quads left unused by a shorter gradient are hidden; with three points, only quad 2 is
		// hidden.
		for (int i = count - 1; i < myQuads.length; i++) {
			Quad q = myQuads[i];
			q.setVisible(false);
		}
	}

}
