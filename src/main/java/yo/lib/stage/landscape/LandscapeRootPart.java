package yo.lib.stage.landscape;

import rs.lib.graphics.DisplayObject;

/**
 * The top of a landscape's parts. It has no picture of its own: its content container is the
 * landscape. While attached, its landscape is the stage model's landscape.
 */
public class LandscapeRootPart extends LandscapePart {
	public LandscapeRootPart(Landscape landscape) {
		super("root");
		myLandscape = landscape;
	}

	@Override
	protected DisplayObject doCreateDob() {
		// There is no display object of its own, so nothing is created here.
		return null;
	}

	@Override
	protected void doAttach() {
		stageModel.setLandscapeModel(myLandscape);
	}

	@Override
	protected void doDetach() {
		// This clears the model's landscape only if it is still this one, so a landscape attached
		// since is left in place.
		if (stageModel.getLandscapeModel() == myLandscape) stageModel.setLandscapeModel(null);
	}
}
