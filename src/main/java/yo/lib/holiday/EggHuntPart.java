/*
 * Puts two egg actors from the stage's shared egg-hunt model into the landscape when the part
 * attaches. Each egg is inserted into a named container at the index of a named sibling, so it
 * sits just ahead of that sibling in the child list. Egg 8 goes into streetLife at the shadow's
 * index, turned a quarter turn. Egg 9 goes into secondLine at the index of second_line_house_2.
 * Detach removes neither egg.
 */
package yo.lib.holiday;

import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;

import yo.lib.effects.eggHunt.Egg;
import yo.lib.effects.eggHunt.EggActor;
import yo.lib.effects.eggHunt.EggHuntModel;
import yo.lib.stage.landscape.LandscapePart;

public class EggHuntPart extends LandscapePart {

	@Override
	protected void doAttach() {

		EggHuntModel eggHuntModel = stageModel.eggHuntModel;
		float vs = getVectorScale();
		
		DisplayObjectContainer streetLife = (DisplayObjectContainer)getContentContainer().getChildByName("streetLife");
		DisplayObject shadow = streetLife.getChildByName("shadow");
		int shadowPosition =streetLife.children.indexOf(shadow);
		Egg egg = eggHuntModel.getEgg(8);
		EggActor eggActor = new EggActor(egg, getLandscape());
		eggActor.setLandscapeVectorCoordinates(streetLife, 570.35f, 1078.7f);
		// 65% of the vector scale, so vs 2 gives 1.3; the second egg reuses this value.
		float s = vs*0.65f;
		eggActor.setScale(s);
		// -π/2 radians, which is -90 degrees.
		eggActor.setRotation((float)(-0.5*Math.PI));
		eggActor.distance = 225;
		// Inserting at the shadow's index moves the shadow one place later, behind the egg in
		// child order.
		streetLife.addChildAt(eggActor, shadowPosition);
		
		DisplayObjectContainer secondLine = (DisplayObjectContainer)getContentContainer().getChildByName("secondLine");
		DisplayObject secondLineHouse = secondLine.getChildByName("second_line_house_2");
		int secondLineHousePosition = secondLine.children.indexOf(secondLineHouse);
		egg = eggHuntModel.getEgg(9);
		eggActor = new EggActor(egg, getLandscape());
		eggActor.name = "egg2";
		eggActor.setLandscapeVectorCoordinates(secondLine, 385.15f, 926.4f);
		eggActor.setScale(s);
		eggActor.distance = 225;
		secondLine.addChildAt(eggActor, secondLineHousePosition);
	}

	@Override
	protected void doDetach() {
	}

}
