/*
 * Dresses a grown-up figure in two steps. randomise chooses hair, hat, coat, scarf, trousers,
 * shoes, umbrella and backpack from the felt temperature, the biker role and the woman flag. It
 * stores the choices in fields. buildArmature then reads those fields and sets each named part of
 * the head, body, hand and leg bones on or off, with its colour. So randomise has to run before
 * buildArmature, and woman has to be set before randomise.
 */
package yo.lib.town.man;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.Image;
import rs.lib.util.RandomUtil;

/**
 * A grown-up's look, a man's or a woman's, dressed for the felt temperature: a long coat in the
 * cold with an ushanka in the frost or often a beanie, a jacket when cool, shirts when warm and
 * short sleeves, shorts and caps in the heat. A biker wears a black jacket and boots.
 */
public class NewManBody extends ManBody {
	/**
	 * buildArmature walks these lists and flags only the entry equal to the current choice. The
	 * randomise shown here never picks cup, peakedCap, edge, hoodOn or hoodOff, so they always get
	 * false.
	 */
	private static final String[] HAIRS = new String[] {"hairShort", "hair2", "hair3"};
	private static final String[] HATS = new String[] {"cup", "beanie", "peakedCap", "baseballCap", "ushanka", "edge", "summerHat", "hoodOn", "hoodOff"};
	private static final String[] COATS = new String[] {"jacketLong", "jacketShort", "shirt", "shirtLong"};
	private static final String[] SIDES = new String[] {"Left", "Right", "Umbrella"};

	/**
	 * Read by randomise, so it has to be set before that call.
	 */
	public boolean woman = false;
	private String myHair;
	private String myHat;
	private String myCoat;
	private boolean myScarf;
	private int myPantsColor;
	private boolean myShorts;
	private boolean myBoots;

	public NewManBody(Man man, ArmatureFactory factory) {
		super(man, factory);
	}

	@Override
	public void randomise() {
		randomiseSkin();
		float t = myMan.getWeather().feelsLikeTemperature.safeValue;
		boolean biker = myMan.role == NewMan.BIKER;
		// A figure whose skin is the last SKIN tone always gets the first HAIR colour.
		hairColor = skinTone == 0x555555 ? 0x1E1510 : RandomUtil.pick(ManColor.HAIR);
		// Women get hair3 with a 70% chance and hair2 otherwise; men always get hairShort.
		myHair = woman ? (Math.random() < 0.7 ? "hair3" : "hair2") : "hairShort";
		myHat = null;
		// A helmet or the biker role leaves myHat null. Example: at t = -8 the hat is an ushanka;
		// at t = 2 it is a beanie 60% of the time.
		if (!hasHelmet() && !biker) {
			if (t < -5) {
				myHat = "ushanka";
			} else if (t < 5 && Math.random() < 0.6) {
				myHat = "beanie";
			} else if (t > 22 && Math.random() < 0.3) {
				myHat = woman ? "summerHat" : "baseballCap";
			}
		}
		// -1 counts as unset. Once a colour is set it is kept through later calls, even when the
		// hat changes to or from an ushanka. The scarf uses this colour too.
		if (hatColor == -1) hatColor = RandomUtil.pick("ushanka".equals(myHat) ? ManColor.USHANKA : ManColor.COAT);
		// Coat by temperature: below 5 jacketLong, 5 to below 15 jacketShort, 15 to below 22
		// shirtLong, 22 and up shirt. Bikers always get jacketShort.
		if (biker || (t >= 5 && t < 15)) {
			myCoat = "jacketShort";
		} else {
			myCoat = t < 5 ? "jacketLong" : t < 22 ? "shirtLong" : "shirt";
		}
		// Bikers get a fixed dark coat; women draw from WomanColor.COAT instead of ManColor.COAT.
		coatColor = biker ? 0x202020 : RandomUtil.pick(woman ? WomanColor.COAT : ManColor.COAT);
		myScarf = t < 0 && Math.random() < 0.6;
		myPantsColor = biker ? 0x2F3E70 : RandomUtil.pick(ManColor.PANTS);
		// Shorts only for men above 24, and then 60% of the time.
		myShorts = !woman && t > 24 && Math.random() < 0.6;
		myBoots = biker || t < 5;
		// Boots, worn by bikers or below 5, always have the same colour; only sneakers are drawn.
		shoeColor = myBoots ? 0x3A2A1A : RandomUtil.pick(ManColor.SNEAKERS);
		umbrellaBackground = RandomUtil.pick(WomanColor.UMBRELLA);
		backpack = Math.random() < 0.1;
	}

	@Override
	public Armature buildArmature(String name) {
		Armature armature = super.buildArmature(name);
		DisplayObjectContainer head = (DisplayObjectContainer) armature.findBone("Head").getDisplay();
		childWithLight(true, head, "skin", skinTone);
		for (String hair : HAIRS) {
			childWithColor(hair.equals(myHair), head, hair, hairColor);
		}
		for (String hat : HATS) {
			childWithColor(hat.equals(myHat), head, hat, hatColor);
		}
		DisplayObjectContainer body = (DisplayObjectContainer) armature.findBone("Body").getDisplay();
		for (String coat : COATS) {
			childWithLight(coat.equals(myCoat), body, coat, coatColor);
		}
		// The pelvis part is off only under jacketLong.
		childWithLight(!"jacketLong".equals(myCoat), body, "pelvis", myPantsColor);
		childWithLight(false, body, "collar", coatColor);
		childWithLight(myScarf, body, "scarf", hatColor);
		childWithLight(backpack, body, "backpack", 0x505050);
		// Only the short "shirt" (t of 22 or more, non-biker) bares the arms.
		boolean sleeves = !"shirt".equals(myCoat);
		// The umbrella hand is a third hand bone, dressed like the other two.
		for (String side : SIDES) {
			DisplayObjectContainer hand = (DisplayObjectContainer) armature.findBone("Hand" + side).getDisplay();
			childWithLight(sleeves, hand, "sleeve", coatColor);
			childWithLight(!sleeves, hand, "shortSleeve", coatColor);
			childWithLight(true, hand, "skin", skinTone);
		}
		updateLeg(armature, "Left");
		updateLeg(armature, "Right");
		return armature;
	}

	/**
	 * The thigh is a bone of its own in some figures, else a part of the leg's.
	 */
	private void updateLeg(Armature armature, String side) {
		DisplayObjectContainer leg = (DisplayObjectContainer) armature.findBone("Leg" + side).getDisplay();
		Bone thighBone = armature.findBone("Thigh" + side);
		DisplayObject thigh;
		if (thighBone != null) {
			thigh = (DisplayObject) thighBone.getDisplay();
		} else {
			thigh = leg.getChildByName("thigh");
			leg = (DisplayObjectContainer) leg.getChildByName("leg");
		}
		// The thigh is either an Image, coloured directly, or a container whose "pants" child gets
		// the colour.
		if (!(thigh instanceof Image)) thigh = ((DisplayObjectContainer) thigh).getChildByName("pants");
		thigh.setColorLight(myPantsColor);
		// With shorts the lower leg's pants are off, but the thigh keeps the trouser colour.
		childWithLight(!myShorts, leg, "pants", myPantsColor);
		childWithLight(true, leg, "skin", skinTone);
		// Exactly one of boot and shoe is on, both in shoeColor.
		childWithColor(myBoots, leg, "boot", shoeColor);
		childWithColor(!myBoots, leg, "shoe", shoeColor);
	}
}
