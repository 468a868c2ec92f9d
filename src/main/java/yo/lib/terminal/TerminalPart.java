/*
 * Draws a static terminal object at distance 280 and holds a child label part. Each update tints
 * the body, or the whole content when there is no body, plus an optional snow layer, and shows the
 * lights layer only when it is dark for humans.
 */
package yo.lib.terminal;

import rs.lib.graphics.DisplayObject;

import yo.lib.stage.landscape.parts.StaticObjectPart;

public class TerminalPart extends StaticObjectPart {

	public TerminalPart() {
		super("terminal_mc", 280);
		add(new TerminalLabelPart());
	}
	
	@Override
	protected void doUpdate() {
        boolean isDark = stageModel.light.isDarkForHuman();

        DisplayObject body = getContentContainer().getChildByName("body_mc");
        if (body != null) {
            DisplayObject snow = getContentContainer().getChildByName("snow_mc");
            if (snow != null) {
            	setDistanceColorTransform(snow, 280, "snow");
            }
        }
        else body = getContentContainer();
        
        setDistanceColorTransform(body, 280, "ground");
        
        DisplayObject b = getContentContainer().getChildByName("lights_mc");
		b.setVisible(isDark);
        
        // In daylight the lights are hidden, so their light tint is skipped.
        if (!isDark) return;
        
        setDistanceColorTransform(b, 280, "light");
	}
	
}
