package yo.lib.town.man.moroz;

import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.TouchEvent;
import rs.lib.ui2.TapDetector;
import rs.lib.util.RandomUtil;

import yo.lib.town.man.Man;
import yo.lib.town.man.ManBody;
import yo.lib.town.street.StreetLife;

/**
 * Ded Moroz, who walks the street in the New Year season and throws gifts around him: once on his
 * way, 3 to 15 seconds after he comes, and at each tap.
 */
public class Moroz extends Man {
	/**
	 * The scale of his picture to the landscape's vector units.
	 */
	public float vectorScale;
	private final GiftParticleHost myGifts;
	private final TapDetector myTapDetector = new TapDetector();
	private float myGiftDelayMs;

	private final TapDetector.TapHandler onTap = new TapDetector.TapHandler() {
		@Override
		public void handle(TouchEvent e) {
			myGifts.launchGifts();
		}
	};

	public Moroz(StreetLife streetLife) {
		super(streetLife);
		// The street's vector scale combined with the picture scale, as applied to the sprite
		// below.
		vectorScale = streetLife.getVectorScale() * ManBody.PICTURE_SCALE;
		DisplayObject picture = streetLife.getActorsSpriteTree().createSprite("MorozSymbol");
		picture.setScaleX(ManBody.PICTURE_SCALE);
		picture.setScaleY(ManBody.PICTURE_SCALE);
		getContainer().addChild(picture);
		myGifts = new GiftParticleHost(this);
		myGifts.particleManager = streetLife.getParticleManager();
		setInteractive(true);
		myTapDetector.attach(this, onTap);
		// The first timed throw comes 3000 to 15000 ticker units after he appears.
		myGiftDelayMs = RandomUtil.randomFloat(3000, 15000);
	}

	@Override
	public void tick(float dt) {
		super.tick(dt);
		myGifts.tick(dt);
		// At or below zero the countdown stops, so the timed throw happens only once; taps still
		// throw.
		if (myGiftDelayMs <= 0) return;
		myGiftDelayMs -= dt;
		if (myGiftDelayMs <= 0) myGifts.launchGifts();
	}

	@Override
	protected void doDispose() {
		// The tap handler goes first, so no tap reaches the gifts once they are disposed.
		myTapDetector.detach();
		myGifts.dispose();
		super.doDispose();
	}
}
