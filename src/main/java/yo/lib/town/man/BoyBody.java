/*
 * Picks a boy's outfit at random from the weather's feels-like temperature, then applies it to
 * each armature built. randomise sets the fields: hat, hood, hair, coat, scarf, sleeves, gloves,
 * pants, shoes and their colours. buildArmature then colours, keeps or drops named children of the
 * Head, Body, Hand and Leg bones according to those fields. So randomise has to run before
 * buildArmature for its picks to show. Fields it uses but does not declare, such as hatIndex,
 * coatColor, hatColor and skinTone, are inherited.
 */
package yo.lib.town.man;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import rs.lib.color.ColorConverter;
import rs.lib.color.HslColor;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.Image;
import rs.lib.util.Interpolation;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;

public class BoyBody extends ManBody {
	static final int[] LONG_COAT_COLORS = new int[]{0xD0D0D0, 0x505050, 0x505050, 0x818080, 0x705943, 0x725232, 0x364935, 0x363D70, 0x283459, 0x8E7A57, 0x83461B};
	static final int[] HAT_COLORS = new int[]{0xEEEEEE, 0x505050, 0x818080, 0x705943, 0x4F874C, 0x6B8E47, 0x2F3E70, 0x4369A2, 0x920A10, 0xC4A56F, 0xE4D361, 0xD38A56};
	static final int[] BOOT_COLORS = new int[]{0x505050, 0x7B6E56, 0x57390E, 0x3B5188, 0x4F6C4E};
	static final int[] BACKPACK_COLORS = new int[]{0x505050, 0x505050, 0x505050, 0x505050, 0x505050, 0x505050, 0x3B5188, 0x3B5188, 0x4F6C4E, 0x4F6C4E, 0xD5BC91, 0x7AA4BE, 0x601520, 0xD38A56};

	/**
	 * Each post-increment hands out the next index, giving SHORT 0, HAIR2 1 and HAIR3 2, and
	 * leaves HAIR_COUNT at 3 as the range for the random hair pick; these static initialisers
	 * depend on their textual order.
	 */
	private static int HAIR_COUNT = 0;
	private static final int SHORT = HAIR_COUNT++;
	private static final int HAIR2 = HAIR_COUNT++;
	private static final int HAIR3 = HAIR_COUNT++;

	/**
	 * Counting starts at 1 so that index 0 means no hat: BEANIE is 1 and SUMMER_HAT is 7, and
	 * HAT_COUNT ends at 8, the length of pHat.
	 */
	private static int HAT_COUNT = 1;
	private static final int BEANIE = HAT_COUNT++;
	private static final int CUP = HAT_COUNT++;
	private static final int PEAKED_CAP = HAT_COUNT++;
	private static final int USHANKA = HAT_COUNT++;
	private static final int BASEBALL_CAP = HAT_COUNT++;
	private static final int EDGE = HAT_COUNT++;
	private static final int SUMMER_HAT = HAT_COUNT++;
	
	/**
	 * HATS and HAT_NAMES are parallel arrays: the hat constant at position i belongs to the child
	 * named at position i. Their order differs from the constants' order, so both arrays must be
	 * edited together.
	 */
	private static final int[] HATS = new int[]{CUP, BEANIE, PEAKED_CAP, BASEBALL_CAP, USHANKA, EDGE, SUMMER_HAT};
	private static final String[] HAT_NAMES = new String[]{"cup", "beanie", "peakedCap", "baseballCap", "ushanka", "edge", "summerHat"};

	/**
	 * SHIRT through JACKET_LONG get 0 to 3, and COAT_COUNT ends at 4 to size pCoat.
	 */
	private static int COAT_COUNT = 0;
	private static final int SHIRT = COAT_COUNT++;
	private static final int SHIRT_LONG = COAT_COUNT++;
	private static final int JACKET_SHORT = COAT_COUNT++;
	private static final int JACKET_LONG = COAT_COUNT++;
	
	private static int SHOE_COUNT = 0;
	private static final int BOOT = SHOE_COUNT++;
	private static final int SHOE = SHOE_COUNT++;
	
	private Boy myBoy;
	
	
	private int head = 1;
	public int hairIndex = SHORT;
	/**
	 * Pick weights indexed by hat constant, with slot 0 for no hat; randomiseHat never writes the
	 * EDGE and SUMMER_HAT slots, so they stay 0.
	 */
	private float[] pHat = new float[HAT_COUNT];
	private boolean hatEdge = false;
	private int hatEdgeColor = 0xFFFFFF;
	private int cupColor = 0xFFFFFF;
	private boolean hoodOn = false;
	private boolean hoodOff = false;
	private int body = 1;
	
	private boolean collar = false;
	
	private boolean scarf = false;
	private int scarfColor = 0xFFFFFF;
	/**
	 * Pick weights indexed by coat constant, refilled on each randomise.
	 */
	private float[] pCoat = new float[COAT_COUNT];
	private int coatIndex = 0;
	
	private int hands = 1;
	
	private boolean sleeves = false;
	private boolean shortSleeves = false;
	private boolean gloves = false;
	private int glovesColor = 0xFFFFFF;
	
	private int backpackColor = 0;
	
	private int thighs = 1;
	private int legs = 1;
	
	private boolean pants = false;
	private int pantsColor = 0xFFFFFF;
	private boolean socks = false;
	private int socksColor = 0xFFFFFF;
	
	private float[] pShoe = new float[SHOE_COUNT];
	public int shoeIndex = BOOT;

	public BoyBody(Boy boy, ArmatureFactory factory) {
		super(boy, factory);
		myBoy = boy;
	}
	
	@Override
	public void randomise() {
		randomiseAnyone();
	}

	/**
	 * The order matters: the hat and hood are picked before hair, because either one forces short
	 * hair. hatColor is set before the scarf and edge colours that copy it, and coatColor is set
	 * before the edge and glove fallbacks.
	 */
	private void randomiseAnyone() {
		randomiseSkin();
		hairColor = RandomUtil.pick(ChildColor.HAIR);
		// This skin tone always gets hair colour 0.
		if (skinTone == 0x555555) {
			hairColor = 0;
		}
		float t = myMan.getWeather().feelsLikeTemperature.safeValue;
		randomiseHat();
		hairIndex = (int)(HAIR_COUNT*Math.random());
		// Any hat or a raised hood replaces the random hair choice with SHORT.
		if (hatIndex != 0 || hoodOn) hairIndex = SHORT;
		// The scarf chance falls from 0.9 at 0 degrees to 0 at 8 degrees.
		float pScarf = MathUtil.map(t, 0, 8, 0.9f, 0);
		scarf = Math.random() < pScarf;
		pCoat[JACKET_SHORT] = Interpolation.interpolateTrapezoid(t, -10, 0, 15, 20, 0, 1);
		// Long jackets fade out between 5 and 16 degrees while shirts fade in over the same range.
		// A short shirt always weighs a fifth of a long one, so near 16 degrees the weights are
		// 0.2 to 1.
		pCoat[JACKET_LONG] = MathUtil.map(t, 5, 16, 1, 0);
		float t2 = MathUtil.map(t, 5, 16, 0, 1); 
		pCoat[SHIRT] = t2*0.2f;
		pCoat[SHIRT_LONG] = t2;
		coatIndex = RandomUtil.pick(pCoat);
		coatColor = RandomUtil.pick(coatIndex == JACKET_LONG ? LONG_COAT_COLORS : ChildColor.COAT);
		float pPants = MathUtil.map(t, 10, 30, 0, 1);
		// pants is the inverse of isLong, and isLong also chooses the pants palette further down.
		boolean isLong = Math.random() < pPants;
		pants = !isLong;
		backpack = Math.random() < 0.1;
		backpackColor = RandomUtil.pick(BACKPACK_COLORS);
		float pSleeves = MathUtil.map(t, 15, 25, 1, 0.2f);
		// Both jackets always get sleeves, and so they can also get a collar and gloves.
		sleeves = coatIndex == JACKET_LONG || coatIndex == JACKET_SHORT || Math.random() < pSleeves;
		if (!sleeves) shortSleeves = Math.random() < 0.7;
		
		if (sleeves) {
			float pCollar = MathUtil.map(t, 0, 10, 1, 0);
			collar = Math.random() < pCollar;
		}
		
		// Reset here so that gloves from an earlier call do not carry over when there are no
		// sleeves.
		gloves = false;
		if (sleeves) {
			float pGloves = MathUtil.map(t, -5, 15, 1, 0);
			gloves = Math.random() < pGloves;
			
		}
		pantsColor = RandomUtil.pick(isLong ? ChildColor.COAT : ChildColor.PANTS);
		
		// Boots always weigh 1. Shoes weigh 0.01 at 5 degrees and 1 at 15 degrees, which at 15
		// degrees gives an even chance.
		pShoe[SHOE] = MathUtil.map(t, 5, 15, 0.01f, 1);
		pShoe[BOOT] = 1;
		shoeIndex = RandomUtil.pick(pShoe);
		shoeColor = RandomUtil.pick(t > 10 ? ManColor.SNEAKERS : BOOT_COLORS);
		// Socks are only considered for shoes worn together with the pants child.
		if (shoeIndex == SHOE && pants) {
			socks = Math.random() < 0.3 ? true : false;
			socksColor = RandomUtil.pick(ChildColor.SOCKS);
		}
		
		scarfColor = Math.random() < 0.5 ? ManColor.SNEAKERS[(int)(Math.random()*ManColor.SNEAKERS.length)]  : hatColor;
		// Shifting lightness by 0.1 toward the middle keeps the edge distinct: 0.7 becomes 0.6 and
		// 0.3 becomes 0.4. myTempHsl is a reused scratch object.
		if ((float)Math.random() < 0.6) {
			// edge is a bit darker or lighter than the hat
			HslColor edgeHslColor = ColorConverter.rgbToHsl(hatColor, myTempHsl);
			float lightness = edgeHslColor.getLightness();
			edgeHslColor.setLightness(lightness > 0.5 ? lightness - 0.1f : lightness + 0.1f);
			hatEdgeColor = ColorConverter.hslToRgb(edgeHslColor);
		} else {
			hatEdgeColor = coatColor;
		}
		// glovesColor is only reassigned when gloves are worn.
		if (gloves) glovesColor = (float)Math.random() < 0.5 ? hatColor : coatColor;
		umbrellaBackground = RandomUtil.pick(WomanColor.UMBRELLA);
	}

	private void randomiseHat() {
		float t = myMan.getWeather().feelsLikeTemperature.safeValue;
		// The no-hat slot reaches a weight of 2 on the warm side, so a bare head outweighs any
		// single cap there.
		pHat[0] = MathUtil.map(t, 0.01f, 10, 0, 2);
		pHat[PEAKED_CAP] = MathUtil.map(t, 0, 10, 0, 1);
		pHat[BASEBALL_CAP] = pHat[PEAKED_CAP]; 
		pHat[CUP] = MathUtil.map(t, 5, 16, 1, 0);
		pHat[BEANIE] = pHat[CUP];
		pHat[USHANKA] = MathUtil.map(t, -5, 0, 1, 0);
		int pickedHatIndex = RandomUtil.pick(pHat);
		hatIndex = pickedHatIndex;
		// A hood needs more than -10 degrees. Its chance is 0.2 up to 20 degrees, falling to 0 at
		// 30. A raised hood clears the hat.
		hoodOn = t > -10 && Math.random() < 0.2*MathUtil.map(t, 20, 30, 1, 0);
		if (hoodOn) hatIndex = 0;
		// A lowered hood is only possible with no raised hood and no ushanka.
		hoodOff = !hoodOn && hatIndex != USHANKA && Math.random() < 0.2;
		// the edge follows the picked hat, even when the hood replaced it
		hatEdge = (pickedHatIndex == CUP || pickedHatIndex == BEANIE) && Math.random() < 0.5 ? true: false;
		randomiseHatColors();
	}
	
	/**
	 * Only the ushanka takes its colours from ManColor.USHANKA. Its cup is drawn 0.1 darker in
	 * lightness, and updateHat uses cupColor only when the ushanka is worn.
	 */
	private void randomiseHatColors() {
		if (hatIndex == USHANKA) {
			hatColor = RandomUtil.pick(ManColor.USHANKA);
			HslColor cupHslColor = ColorConverter.rgbToHsl(hatColor, myTempHsl);
			cupHslColor.setLightness(cupHslColor.getLightness()-0.1f);
			cupColor = ColorConverter.hslToRgb(cupHslColor);
		} else {
			hatColor = RandomUtil.pick(HAT_COLORS);
		}
	}


	@Override
	public Armature buildArmature(String name) {
		Armature armature = super.buildArmature(name);
		
		updateHead(armature);
		updateBody(armature);
		updateHands(armature);
		updateLegs(armature);
		
		return armature;
	}

	private void updateHead(Armature armature) {
		Bone bone = armature.findBone("Head");
		// The head is scaled by the ratio of the two age factors: at age 16 that is 1.08 / 1.2 =
		// 0.9, and at 12 it is 1.
		bone.getOrigin().scaleX = bone.getOrigin().scaleY = AnthropoUtil.getInfantHeadScaleForAge(myMan.age) / AnthropoUtil.getInfantScaleForAge(myMan.age);
		DisplayObjectContainer boneContainer = (DisplayObjectContainer)bone.getDisplay();
		updateFace(boneContainer);
		updateHair(armature, boneContainer);
		updateHat(boneContainer);
	}
	
	private void updateFace(DisplayObjectContainer boneContainer) {
		// Some head graphics have a "skin" child; the others are tinted through "face" instead.
		DisplayObject finalObject = boneContainer.getChildByName("skin");
		if (finalObject != null) {
			finalObject.setColorLight(skinTone);
		} else {
			boneContainer.getChildByName("face").setColorLight(skinTone);
		}
	}

	/**
	 * Each hair variant is passed with whether it matches hairIndex, all in hairColor.
	 */
	protected void updateHair(Armature armature, DisplayObjectContainer boneContainer) {
		childWithColor(hairIndex == SHORT, boneContainer, "hairShort", hairColor);
		childWithColor(hairIndex == HAIR2, boneContainer, "hair2", hairColor);
		childWithColor(hairIndex == HAIR3, boneContainer, "hair3", hairColor);
	}

	/**
	 * Each hat child present is handled as follows. The chosen hat takes hatColor, except the
	 * summer hat, which keeps its own colours. With a ushanka, the cup child stays in cupColor.
	 * The edge child stays in hatEdgeColor when hatEdge is set. Every other hat child is removed,
	 * so with hatIndex 0 only a possible edge remains.
	 */
	protected void updateHat(DisplayObjectContainer boneContainer) {
		int count = HATS.length;
		for (int i = 0; i < count; i++) {
			int hatIndex2 = HATS[i];
			DisplayObject d = boneContainer.getChildByName(HAT_NAMES[i]);
			// Hat children missing from this armature are skipped.
			if (d!= null) {
				if (hatIndex == hatIndex2) {
					if (hatIndex2 != SUMMER_HAT) {
						d.setColor(hatColor);
					}
				} else {
					if (hatIndex == USHANKA && hatIndex2 == CUP) {
						d.setColor(cupColor);
					} else
					if (hatIndex2 == EDGE && hatEdge) {
						d.setColor(hatEdgeColor);
					} else {
						boneContainer.removeChild(d);
					}
				}
			}
		}
		
		childWithColor(hoodOn, boneContainer, "hoodOn", coatColor);
		childWithColor(hoodOff, boneContainer, "hoodOff", coatColor);
	}
	
	private void updateBody(Armature armature) {
		Bone bone = armature.findBone("Body");
		DisplayObjectContainer boneContainer = (DisplayObjectContainer)bone.getDisplay();
		// Body parts use childWithLight, which takes a light tint, whereas the head parts use
		// childWithColor.
		childWithLight(collar, boneContainer, "collar", coatColor);
		updateScarf(armature);
		childWithLight(coatIndex == JACKET_LONG, boneContainer, "jacketLong", coatColor);
		childWithLight(coatIndex == JACKET_SHORT, boneContainer, "jacketShort", coatColor);
		childWithLight(coatIndex == SHIRT, boneContainer, "shirt", coatColor);
		childWithLight(coatIndex == SHIRT_LONG, boneContainer, "shirtLong", coatColor);
		// The pelvis is shown in pantsColor under shirts and the short jacket, but not under the
		// long jacket.
		childWithLight(coatIndex == SHIRT || coatIndex == SHIRT_LONG || coatIndex == JACKET_SHORT, boneContainer, "pelvis", pantsColor);
		childWithLight(backpack, boneContainer, "backpack", backpackColor);
	}
	
	private void updateScarf(Armature armature) {
		Bone bone = armature.findBone("Body");
		DisplayObjectContainer boneContainer = (DisplayObjectContainer)bone.getDisplay();
		// The scarf is either a "scarf" child of the Body bone or the display of a separate
		// "Scarf" bone. When not worn, it is removed from whichever parent holds it.
		DisplayObject finalObject = boneContainer.getChildByName("scarf");
		if (finalObject == null) {
			Bone bone2 = armature.findBone("Scarf");
			if (bone2 != null) finalObject = (DisplayObject) bone2.getDisplay();	
		}
		if (scarf) {
			finalObject.setColorLight(scarfColor);
		} else {
			finalObject.parent.removeChild(finalObject);
		}
	}

	private void updateHands(Armature armature) {
		updateHand(armature, "Left");
		updateHand(armature, "Right");
		// The umbrella-holding hand, bone "HandUmbrella", gets the same sleeves and skin as the
		// other two.
		updateHand(armature, "Umbrella");
	}
	
	private void updateHand(Armature armature, String side) {
		Bone bone = armature.findBone("Hand" + side);
		DisplayObjectContainer boneContainer = (DisplayObjectContainer)bone.getDisplay();
		
		childWithLight(sleeves, boneContainer, "sleeve", coatColor);
		childWithLight(shortSleeves, boneContainer, "shortSleeve", coatColor);
		DisplayObject finalObject;
		finalObject = boneContainer.getChildByName("skin");
		// Gloves replace the skin colour with setColor, while bare skin keeps the light tint used
		// elsewhere.
		if (gloves) {
			finalObject.setColor(glovesColor);
		} else {
			finalObject.setColorLight(skinTone);
		}
	}

	private void updateLegs(Armature armature) {
		updateLeg(armature, "Left");
		updateLeg(armature, "Right");
	}
	
	/**
	 * Leg graphics come in two layouts. In one, a separate "Thigh" bone exists. In the other, the
	 * thigh is a child of the leg bone, and the pants and shoes sit in a nested "leg" container,
	 * which replaces boneContainer.
	 */
	private void updateLeg(Armature armature, String side) {
		Bone bone = armature.findBone("Leg" + side);
		DisplayObjectContainer boneContainer = (DisplayObjectContainer)bone.getDisplay();
		
		DisplayObject thighObject;
		bone = armature.findBone("Thigh" + side);
		if (bone != null) {
			thighObject = (DisplayObject)bone.getDisplay();
		} else {
			thighObject = boneContainer.getChildByName("thigh");
			boneContainer = ((DisplayObjectContainer)boneContainer.getChildByName("leg"));
		}
		// A thigh that is a container is tinted through its "pants" child.
		if (!(thighObject instanceof Image)) {
			thighObject = ((DisplayObjectContainer)thighObject).getChildByName("pants");
		}
		// The thigh is always tinted with pantsColor and made visible, whatever the pants flag
		// says.
		thighObject.setColorLight(pantsColor);
		thighObject.setVisible(true);
		
		childWithLight(pants, boneContainer, "pants", pantsColor);
		childWithColor(shoeIndex == BOOT, boneContainer, "boot", shoeColor);
		childWithColor(shoeIndex == SHOE, boneContainer, "shoe",  shoeColor);
	}


}
