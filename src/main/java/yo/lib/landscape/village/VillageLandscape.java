package yo.lib.landscape.village;

import yo.lib.landscape.NativeLandscape;
import yo.lib.sound.NatureSoundPart;
import yo.lib.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.stage.landscape.parts.horse.WalkingHorsesPart;

/**
 * The built-in landscape of the village, with a horse and a cow on its pasture, which has its
 * gate on the left, and the voices of a farm by a pond.
 */
public class VillageLandscape extends NativeLandscape {
	@Override
	protected void doInit() {
		// This call must come first to make myView.
		super.doInit();
		HorseWalkingArea area = new HorseWalkingArea(40, 900, true, false);
		// The pasture's picture is the symbol pasture_mc in the view.
		myView.add(new WalkingHorsesPart("pasture_mc", area, new int[] {0, 1}));
		myView.add(new NatureSoundPart(NatureSoundPart.BIRDS | NatureSoundPart.CRICKETS | NatureSoundPart.DOG | NatureSoundPart.POND | NatureSoundPart.SHEEP));
	}
}
