package yo.lib.stage.sky.clouds;

import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;
import yo.lib.stage.sky.clouds.classicCloudField.ClassicCloudField;

/**
 * The cumulus clouds: their field, and the surprises that the Amelie controller spawns in it
 * while the clouds play.
 */
public class CumulusCloudsBox extends SkyPartBox {
	private final ClassicCloudField myField = new ClassicCloudField();
	private final AmelieController myAmelieController;

	public CumulusCloudsBox(Sky sky) {
		super(sky);
		name = "CumulusCloudsBox";
		addChild(myField);
		// Made after the field is added, and given this box to spawn into.
		myAmelieController = new AmelieController(this);
	}

	public AmelieController getAmelieController() {
		return myAmelieController;
	}

	public ClassicCloudField getField() {
		return myField;
	}

	@Override
	protected void doContentPlay(boolean value) {
		// Field and controller play together, so surprises spawn only while the clouds move.
		myField.setPlay(value);
		myAmelieController.setPlay(value);
	}

	@Override
	protected void doDispose() {
		// The controller goes first, then the box and its children.
		myAmelieController.dispose();
		super.doDispose();
	}
}
