/*
 * Builds the full sky display as a fixed stack of child boxes created in the constructor: gradient
 * sheet, stars, moon, sun, planes (inside their own container), clouds, overcast and lightning.
 * init() must run once the stage's sky atlas is available: it hands that atlas to the parts that
 * draw from it and then calls their init methods. The sky's size and scale follow the SkyModel,
 * and doLayout stretches every Box child to the sky's full bounds.
 */
package yo.lib.stage.sky;

import rs.lib.event.EventMessage;
import rs.lib.texture.TextureAtlas;

import yo.lib.stage.YoStage;
import yo.lib.stage.sky.clouds.CloudsBox;
import yo.lib.stage.sky.clouds.OvercastBox;
import yo.lib.stage.sky.lightening.LighteningBox;
import yo.lib.stage.sky.model.SkyModel;
import yo.lib.stage.sky.model.SkyModelDelta;
import yo.lib.stage.sky.planes.PlaneBox;
import yo.lib.stage.sky.planes.PlaneBoxContainer;
import yo.lib.stage.sky.space.MoonBox;
import yo.lib.stage.sky.space.SunBox;
import yo.lib.stage.sky.star.StarBox;

public class ClassicSky extends Sky {
	public SkySheetBox sheet;
	public StarBox starBox;
	public MoonBox moonBox;
	public SunBox sunBox;
	public PlaneBox planeBox;
	public CloudsBox cloudsBox;
	public OvercastBox overcastBox;
	public LighteningBox lightening;

	public ClassicSky (YoStage stage, SkyModel skyModel) {
		super(stage, skyModel);
		name = "ClassicSky";

		sheet = new SkySheetBox(this);
		addChild(sheet);

		starBox = new StarBox(this);
		addChild(starBox);

		moonBox = new MoonBox(this);
		addChild(moonBox);

		sunBox = new SunBox(this);
		addChild(sunBox);

		// planeBox is nested in a PlaneBoxContainer, so layoutExpandChildren sizes the container
		// rather than planeBox itself.
		PlaneBoxContainer pbc = new PlaneBoxContainer(this);
		addChild(pbc);
		planeBox = new PlaneBox(this);
		pbc.addChild(planeBox);

		cloudsBox = new CloudsBox(this);
		addChild(cloudsBox);

		overcastBox = new OvercastBox(this);
		addChild(overcastBox);

		lightening = new LighteningBox(this);
		addChild(lightening);
	}

	public void init () {
		// The atlas is assigned to sun, moon, horizon clouds and planes before any init call, so
		// each init already sees its atlas.
		TextureAtlas atlas = getYoStage().getTextures().skyAtlasTask.getAtlas();
		if (sunBox != null) sunBox.setAtlas(atlas);
		if (moonBox != null) moonBox.setAtlas(atlas);
		cloudsBox.horizonClouds.atlas = atlas;
		planeBox.atlas = atlas;
		if (sunBox != null) sunBox.init();
		if (moonBox != null) moonBox.init();
		cloudsBox.init();
		overcastBox.init();
	}

	@Override
	protected void doDispose () {
		super.doDispose();
	}

	@Override
	protected void doSkyModelChange (EventMessage event) {
		SkyModelDelta delta = (SkyModelDelta)event.data;
		// Only size changes matter here; any other delta is ignored.
		if (!delta.size) return;
		// Height is rounded up, so a model height of 400.3 gives 401 pixels, while the width is
		// passed unchanged.
		setSize(myModel.getWidth(), (int)Math.ceil(myModel.getHeight()));
		setScale(myModel.getScale());
	}

	//////////
	// Layout

	@Override
	protected void doLayout () {
		layoutExpandChildren();
	}

	@Override
	protected void doContentVisible (boolean visible) {
		// While hidden, the model listener is removed (see Sky), so size and scale are resynced
		// from the model each time content becomes visible.
		if (!visible) return;
		setSize(myModel.getWidth(), myModel.getHeight());
		setScale(myModel.getScale());
	}
}
