package yo.tv;

import rs.lib.gui.Renderer;
import rs.lib.gui.SkinnedControl;

/**
 * A panel of the television's screen, its colour and alpha taken from the named styles.
 */
public class TvPanel extends SkinnedControl {
	private String myAlphaKey;
	private String myColorKey;

	public TvPanel() {
		super(null);
	}

	public void setAlphaKey(String value) {
		myAlphaKey = value;
		invalidate();
	}

	public void setColorKey(String value) {
		myColorKey = value;
		invalidate();
	}

	@Override
	protected void doLayout() {
		super.doLayout();
		Renderer r = stage.getRenderer();
		// A null key, or -1 from the renderer, leaves the colour as it was; likewise NaN leaves
		// the alpha.
		int color = myColorKey == null ? -1 : r.getColor(myColorKey);
		if (color != -1) setColor(color);
		float alpha = myAlphaKey == null ? Float.NaN : r.getAlpha(myAlphaKey);
		if (!Float.isNaN(alpha)) setAlpha(alpha);
	}
}
