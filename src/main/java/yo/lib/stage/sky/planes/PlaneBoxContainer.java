package yo.lib.stage.sky.planes;

import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;

/**
 * Holds the plane box over the whole sky.
 */
public class PlaneBoxContainer extends SkyPartBox {
	public PlaneBoxContainer(Sky sky) {
		super(sky);
	}

	@Override
	protected void doLayout() {
		// The plane box covers the whole container.
		layoutExpandChildren();
	}
}
