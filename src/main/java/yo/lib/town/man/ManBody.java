package yo.lib.town.man;

import java.util.HashMap;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import rs.lib.color.HslColor;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.util.RandomUtil;

/**
 * How a person looks: the colours of his skin, hair and clothes, drawn by randomise(), and his
 * figures, armatures of the sprite tree dressed in them by buildArmature(): a slot of a bone shows
 * when he wears it, in its colour, and goes otherwise. One figure shows at a time in the man's
 * picture; its animation moves while the body plays.
 */
public abstract class ManBody {
	/**
	 * The figures are drawn at this part of their size in the sprite tree.
	 */
	public static final float PICTURE_SCALE = 0.35f;

	public int hairColor = 0;
	/**
	 * -1 until drawn, so a tone given before randomise() stays.
	 */
	public int skinTone = -1;
	public int hatIndex = 0;
	/**
	 * -1 until drawn, so a colour given before randomise() stays.
	 */
	public int hatColor = -1;
	public int coatColor = 0x505050;
	public int shoeColor = 0x303030;
	public int umbrellaBackground = 0x303030;
	public boolean backpack = false;
	public boolean helmetVisor = false;
	public boolean helmetGlass = false;
	protected Man myMan;
	protected HslColor myTempHsl = new HslColor();

	private final ArmatureFactory myFactory;
	private final HashMap<String, Armature> myArmatures = new HashMap<String, Armature>();
	private boolean myHasHelmet = false;
	private Armature myArmature;
	private String myAnimationName;
	private boolean myIsAnimating = false;
	private boolean myIsPlay = false;

	public ManBody(Man man, ArmatureFactory factory) {
		myMan = man;
		myFactory = factory;
	}

	public abstract void randomise();

	/**
	 * The figure of the name, with the helmet when he wears one and the umbrella in the rain.
	 */
	public Armature buildArmature(String name) {
		Armature armature = myFactory.buildArmature(name);
		// Every figure needs a "Head" bone whose display is a container; "HandUmbrella" may be
		// absent.
		DisplayObjectContainer head = (DisplayObjectContainer) armature.findBone("Head").getDisplay();
		childWithColor(myHasHelmet, head, "helmet", hatColor);
		childWithColor(myHasHelmet && helmetVisor, head, "visor", hatColor);
		childWithColor(myHasHelmet && helmetGlass, head, "glass", 0xD0E8F0);
		Bone hand = armature.findBone("HandUmbrella");
		// Rain is read at build time; a cached figure keeps the umbrella it was built with.
		boolean rain = myMan.getWeather().sky.precipitation.isRain();
		if (hand != null) childWithColor(rain, (DisplayObjectContainer) hand.getDisplay(), "umbrella", umbrellaBackground);
		return armature;
	}

	protected void randomiseSkin() {
		if (skinTone == -1) skinTone = RandomUtil.pick(ManColor.SKIN);
	}

	/**
	 * Shows the slot of the name in the colour, or takes it away.
	 */
	protected void childWithColor(boolean show, DisplayObjectContainer container, String name, int color) {
		DisplayObject slot = showChild(show, container, name);
		if (slot != null) slot.setColor(color);
	}

	/**
	 * As childWithColor, the colour lit by the scene.
	 */
	protected void childWithLight(boolean show, DisplayObjectContainer container, String name, int color) {
		DisplayObject slot = showChild(show, container, name);
		if (slot != null) slot.setColorLight(color);
	}

	/**
	 * The slot of the name when it is to show; else, taken away, null.
	 */
	private DisplayObject showChild(boolean show, DisplayObjectContainer container, String name) {
		DisplayObject slot = container.getChildByName(name);
		// Removed from this figure for good; as figures are cached, showing it again needs a
		// figure not yet built.
		if (slot != null && !show) container.removeChild(slot);
		// null both when hidden and when the figure has no slot of the name.
		return show ? slot : null;
	}

	/**
	 * Shows the figure of the name, built on first use, in place of the one shown.
	 */
	public Armature selectArmature(String name) {
		// Built once per name and kept; later colour or helmet changes show only in figures built
		// after them.
		Armature armature = myArmatures.get(name);
		if (armature == null) {
			armature = buildArmature(name);
			myArmatures.put(name, armature);
		}
		// Already shown: nothing to swap.
		if (armature == myArmature) return armature;
		if (myArmature != null) myMan.getContainer().removeChild((DisplayObject) myArmature.getDisplay());
		myArmature = armature;
		DisplayObject display = (DisplayObject) armature.getDisplay();
		// e.g. a grown-up: 0.35 × 1 = 0.35.
		float scale = PICTURE_SCALE * myMan.getBodyScale();
		display.setScaleX(scale);
		display.setScaleY(scale);
		myMan.getContainer().addChild(display);
		// The new figure takes up a running animation.
		if (myIsAnimating) armature.getAnimation().gotoAndPlay(myAnimationName);
		// Advancing by 0 poses the figure at once.
		armature.advanceTime(0);
		return armature;
	}

	public Armature getArmature() {
		return myArmature;
	}

	public void setAnimationName(String name) {
		myAnimationName = name;
	}

	public void startAnimation() {
		myIsAnimating = true;
		if (myArmature != null) myArmature.getAnimation().gotoAndPlay(myAnimationName);
	}

	public void stopAnimation() {
		myIsAnimating = false;
		if (myArmature != null) myArmature.getAnimation().stop();
	}

	/**
	 * The animation moves with the man's ticks while this is on.
	 */
	public void setPlay(boolean value) {
		myIsPlay = value;
	}

	public void tick(float dt) {
		// dt is in ms; the armature takes seconds.
		if (myIsPlay && myArmature != null) myArmature.advanceTime(dt / 1000);
	}

	/**
	 * He wears a helmet, in hatColor, with a visor or glass as set.
	 */
	public void selectHelmet() {
		// Only figures built after this wear the helmet.
		myHasHelmet = true;
	}

	public boolean hasHelmet() {
		return myHasHelmet;
	}
}
