package yo.lib.landscape;

import rs.lib.Projector;

import yo.lib.stage.landscape.LandscapePart;

/**
 * The picture of a built-in landscape's land, the symbol land_mc, under which its parts find
 * theirs; projector is the view of its ground for the things that stand on it at some depth.
 */
public class LandView extends LandscapePart {
	/**
	 * Only landscapes whose ground is seen in depth set this field; otherwise it stays null.
	 */
	public Projector projector;

	public LandView() {
		super("view", "land_mc");
	}
}
