/*
 * Shows two pumpkins in the landscape content while the stage model's day is the Halloween notable
 * date, and takes them away otherwise. updatePumpkins runs on attach and on full or day model
 * changes. It compares the wanted state with pumpkinsAdded and acts only when they differ, so
 * repeated calls never add a second pair. Each pumpkin gets a scaled screen x, a random tilt and a
 * depth that the main view's projector derives from a scaled screen y.
 */
package yo.lib.holiday;

import java.util.ArrayList;

import rs.lib.Projector;
import rs.lib.util.RandomUtil;

import yo.lib.effects.halloween.Pumpkin;
import yo.lib.model.location.moment.MomentDay;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class PumpkinPart extends LandscapePart {
	/**
	 * Created by the first addPumpkins; removePumpkins is reached only when pumpkinsAdded is true,
	 * which is set just before addPumpkins runs, so the list exists by then.
	 */
	private ArrayList<Pumpkin> pumpkins; // lazy
	/**
	 * True while the pumpkins are shown; doDetach and updatePumpkins both test it before removing.
	 */
	private boolean pumpkinsAdded = false;
	
	@Override
	protected void doAttach() {
		updatePumpkins();
	}

	@Override
	protected void doDetach() {
		if (pumpkinsAdded) {
			pumpkinsAdded = false;
			removePumpkins();
		}
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta modelDelta) {
		if (modelDelta.all || modelDelta.day) {
			updatePumpkins();
		}
	}
	
	private void updatePumpkins() {
		boolean addPumpkins = myLandscape.getStageModel().getDay().isNotableDate(MomentDay.HALLOWEEN);
		if (this.pumpkinsAdded == addPumpkins) return;
		this.pumpkinsAdded = addPumpkins;
		if (addPumpkins) {
			addPumpkins();
		}
		else {
			removePumpkins();
		}
	}
	
	private void addPumpkins() {
		if (pumpkins == null) pumpkins = new ArrayList<Pumpkin>();
		float vs = getVectorScale();
		float x = 441;
		float y = 1132;
		Pumpkin pumpkin = createPumpkin();
		pumpkin.setScreenX(x*vs);
		// Tilt of RandomUtil.range(-10, 10) degrees turned into radians; for example, 10 gives
		// about 0.1745.
		pumpkin.setRotation((float)(RandomUtil.range(-10, 10)*Math.PI/180));
		// Depth is found from the screen y: the projector maps 1132*vs back to a z value.
		float z = pumpkin.getProjector().screenYToZ(y*vs);
		pumpkin.setZ(z);

		pumpkin.setScale(0.6f);
		addPumpkin(pumpkin);

		x = 856;
		y = 1125;
		pumpkin = createPumpkin();
		pumpkin.setScreenX(x*vs);
		pumpkin.setRotation((float)(RandomUtil.range(-10, 10)*Math.PI/180));
		z = pumpkin.getProjector().screenYToZ(y*vs);
		pumpkin.setZ(z);

		pumpkin.setScale(0.5f);

		addPumpkin(pumpkin);
	}
	
	private void removePumpkins() {
		// Disposes each pumpkin, then empties the list so the next addPumpkins starts from none.
		for (int i = 0, n = pumpkins.size(); i < n; i++) pumpkins.get(i).dispose();
		pumpkins.clear();
	}
	
	private void addPumpkin(Pumpkin value) {
		getContentContainer().addChild(value);
		this.pumpkins.add(value);
	}
	
	private Pumpkin createPumpkin() {
		// The cast ties this part to AmericanaLandscape; any other landscape type throws
		// ClassCastException here.
		AmericanaLandscape landscape = (AmericanaLandscape)getLandscape();
		Projector p = landscape.mainView.projector;
		Pumpkin pumpkin = new Pumpkin(getLandscape());
		pumpkin.setZOrderUpdateEnabled(true);
		pumpkin.setProjector(p);
		return pumpkin;
	}
}
