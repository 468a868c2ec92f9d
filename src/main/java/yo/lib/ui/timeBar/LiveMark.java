/*
 * Draws a filled green bar, three density-scaled pixels wide and 20 tall, sized once it reaches
 * the stage.
 */
package yo.lib.ui.timeBar;

import rs.lib.graphics.FilledRect;

public class LiveMark extends FilledRect {
	public static final float LINE_WIDTH = 3;

	public LiveMark(TimeBar timeBar) {
		setColor(0x2FA900);
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		
		setSize(LINE_WIDTH * stage.getUiManager().dpiScale, 20);
	}

}
