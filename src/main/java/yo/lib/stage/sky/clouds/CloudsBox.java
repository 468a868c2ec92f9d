package yo.lib.stage.sky.clouds;

import yo.lib.stage.sky.ClassicSky;
import yo.lib.stage.sky.SkyPartBox;

/**
 * The clouds of the sky: the horizon clouds behind, the cumulus field in front.
 */
public class CloudsBox extends SkyPartBox {
	public final HorizonCloudsBox horizonClouds;
	public final CumulusCloudsBox cumulusClouds;

	public CloudsBox(ClassicSky sky) {
		super(sky);
		name = "CloudsBox";
		horizonClouds = new HorizonCloudsBox(sky);
		// Added first, so the horizon clouds are drawn behind the cumulus.
		addChild(horizonClouds);
		cumulusClouds = new CumulusCloudsBox(sky);
		addChild(cumulusClouds);
	}

	/**
	 * Only asks for a layout; both layers are made in the constructor.
	 */
	public void init() {
		invalidate();
	}

	@Override
	protected void doLayout() {
		// Both layers fill the box.
		layoutExpandChildren();
	}
}
