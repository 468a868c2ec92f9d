/*
 * Draws two images as one widget: the base image sets the widget's size and a centered pivot, and
 * the overlay is centered on top of it. While on a stage, it recolors both from the renderer's
 * style values, once when added and again on each style-change event. The base takes the
 * background color and alpha, the overlay the foreground ones.
 */
package yo.app.view.controls;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.Image;
import rs.lib.gui.Renderer;
import rs.lib.gui.Widget;

public class IconPairView extends Widget {
	public Image baseIcon;
	public Image overlayIcon;
	private EventListener colorListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateColors();
		}
	};

	@Override
	protected void doInit() {
        // baseIcon and overlayIcon must be assigned before init runs, because both are read here
        // without null checks.
        baseIcon.filtering = 1;
		addChild(baseIcon);
		setSize(baseIcon.getWidth(), baseIcon.getHeight());
		setPivotX(baseIcon.getWidth()/2);
		setPivotY(baseIcon.getHeight()/2);
        overlayIcon.filtering = 1;
		addChild(overlayIcon);
		// Centers the overlay on the base: a 48-wide base and a 24-wide overlay give x = 24 - 12 =
		// 12.
		overlayIcon.setX(baseIcon.getWidth()/2 - overlayIcon.getWidth()/2);
		overlayIcon.setY(baseIcon.getHeight()/2 - overlayIcon.getHeight()/2);
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		stage.getRenderer().onStyleChange.add(colorListener);
		updateColors();
	}

	@Override
	protected void doStageRemoved() {
		super.doStageRemoved();
		// updateColors reads stage, so the listener stays registered only while the widget is on a
		// stage.
		stage.getRenderer().onStyleChange.remove(colorListener);
	}
	
	private void updateColors() {
		Renderer r = stage.getRenderer();
		int color = r.getStyleColor("backgroundColor");
		float alpha = r.getStyleAlpha("backgroundAlpha");
		baseIcon.setColor(color);
		baseIcon.setAlpha(alpha);
		
		color = r.getStyleColor("color");
		alpha = r.getStyleAlpha("alpha");
		overlayIcon.setColor(color);
		overlayIcon.setAlpha(alpha);
	}

}
