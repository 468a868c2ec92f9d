package yo.lib.landscape;

import rs.lib.graphics.DisplayObject;
import rs.lib.task.CompositeTask;
import rs.lib.texture.SpriteTreeLoadTask;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandPart;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.stage.sky.SkyPart;

/**
 * A landscape that comes with the app, under the sky: its land's pictures are the symbols of the
 * sprite tree "land" in its folder. The land's view is the symbol land_mc, and the subclass adds
 * its parts to the view, where each finds its picture by its name. The land moves with the scroll
 * as one picture.
 */
public abstract class NativeLandscape extends Landscape {
	protected LandView myView;
	private SpriteTreeLoadTask myTreeTask;

	@Override
	protected void doInit() {
		mySkyPart = new SkyPart("sky");
		myRootPart.add(mySkyPart);
		myLandPart = new LandPart("land");
		myLandPart.seasonBook = new SpriteTreeSeasonBook() {
			@Override
			public DisplayObject buildDobForKey(String key) {
				// The tree task is set by the preload, so pictures can be built only after it.
				return myTreeTask.getSpriteTree().createDisplayObject(key);
			}
		};
		myRootPart.add(myLandPart);
		myView = new LandView();
		// A subclass adds its parts after calling super.doInit(), once myView exists.
		myLandPart.add(myView);
	}

	@Override
	protected void doContributePreloadTask(CompositeTask task, YoStage stage) {
		// The tree is loaded at the landscape's vector scale, matching the scaled units the parts
		// use.
		myTreeTask = new SpriteTreeLoadTask(stage.getRenderer(), dir + "/land", getVectorScale());
		task.add(myTreeTask);
	}

	@Override
	protected void reflectParallax() {
		super.reflectParallax();
		// The land sits on whole pixels, and moves only while attached.
		if (myLandPart.isAttached()) myLandPart.setX((int) getScrollX());
	}
}
