/*
 * Launches bursts of gift particles from Moroz's position and keeps them moving. When needed,
 * launchGifts builds a container placed right after Moroz in its parent. It then computes the
 * launch point and scale, creates boxes, stripes or stars with random speeds and starts each one.
 * Started particles join myParticles through particleStarted and leave through particleStopped
 * from within their own tick, so tick must allow for the list shrinking mid-loop.
 */
package yo.lib.town.man.moroz;

import java.util.ArrayList;

import rs.lib.dob.DobUtil;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.Point2;
import rs.lib.ui2.DisplayUtil;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.ParticleManager;

public class GiftParticleHost {
	private Moroz myMoroz;
	private static int ourContainerId;
	private static final int RANDOM = 1;
	private static final int STARS = 2;
	/**
	 * Boxes read these as body/ribbon pairs, giving six pairs; stripes pick any single entry.
	 */
	private static final int GIFT_BOX_COLORS[] = {1164543, 8708607, 16743353, 16764103, 7593034, 10153849, 16753920, 16763496, 16704856, 16774592, 16777215, 14443106};
	private static final int STAR_YELLOW = 16771176;
	public float scale;
	private DisplayObjectContainer myParticleContainer;
	private ArrayList<GiftParticle> myParticles;
	private Point2 myTempPoint;
	public ParticleManager particleManager;
	/**
	 * Gravity is 0.02 squared, about 0.0004, and GiftParticle.tick multiplies it by scale.
	 */
	public float groundAcceleration = (float) Math.pow(0.019999999552965164D, 2.0D);

	public GiftParticleHost (Moroz moroz)
	{
		this.myParticles = new ArrayList();

		this.myTempPoint = new Point2();

		this.myMoroz = moroz;
		this.scale = 1.0f;
	}

	public void dispose ()
	{
		if (this.myParticleContainer != null)
		{
			this.myParticleContainer = null;
		}
	}

	public void tick (float delta)
	{
		// A stopping particle removes itself, so the loop steps back and shrinks len. With three
		// particles, if index 1 stops, the next pass checks the particle that moved into index 1.
		int len = this.myParticles.size();
		for (int i = 0; i < len; i++)
		{
			GiftParticle particle = this.myParticles.get(i);
			particle.tick(delta);
			// a stopped particle has removed itself from the list
			if (!particle.running)
			{
				i--;
				len--;
			}
		}
	}

	public void launchGifts ()
	{
		if ((this.myParticleContainer == null) || (this.myParticleContainer.parent == null))
		{
			DisplayObjectContainer parent = this.myMoroz.parent;
			int index = parent.children.indexOf(this.myMoroz);
			this.myParticleContainer = new DisplayObjectContainer();
			this.myParticleContainer.name = "particleContainer";
			// Places the container between Moroz and the next sibling in depth: Moroz at z 10 and
			// the next sibling at 14 give 12. Without a valid next z, it uses Moroz's z plus 1.
			float z = this.myMoroz.getZ() + 1.0f;
			if (index < parent.children.size() - 1)
			{
				float z2 = DobUtil.getDobZ(parent.getChildAt(index + 1));
				if (!Float.isNaN(z2))
				{
					z = this.myMoroz.getZ() + (z2 - this.myMoroz.getZ()) / 2.0f;
				}
			}
			this.myParticleContainer.pseudoZ = z;
			parent.addChildAt(this.myParticleContainer, index + 1);
		}
		this.myTempPoint.x = 0.0F;
		this.myTempPoint.y = 0.0F;
		Point2 globalPoint = DisplayUtil.localToGlobal(this.myMoroz, this.myTempPoint);
		// Moroz's origin, expressed in container coordinates, is the launch point for every
		// particle.
		Point2 localPoint = DisplayUtil.globalToLocal(this.myParticleContainer, globalPoint);

		// Normalised so that Moroz at scale 1 with vector scale 0.35 gives 1; particles scale
		// gravity and thresholds by this value.
		this.scale = (this.myMoroz.getScale() * this.myMoroz.vectorScale / 0.35F);
		int group = RANDOM;
		int count = RandomUtil.range(8, 20);
		if (Math.random() < 0.1D)
		{
			group = STARS;
		}
		float vMod = (float) (0.8D + Math.random() * 0.4D);
		// One burst in ten is stronger, with 20 pieces; otherwise one in twenty, about 4.5%
		// overall, is strongest, with 28.
		if (Math.random() < 0.1D)
		{
			vMod = 1.5f;
			count = 20;
		}
		else if (Math.random() < 0.05D)
		{
			vMod = 2.5f;
			count = 28;
		}
		GiftParticle particle = null;
		for (int i = 0; i < count; i++)
		{
			float r = (float)Math.random();
			float addedSpeed = 0.0f;
			if (group == RANDOM)
			{
				// Mixed bursts are about 30% boxes, 60% stripes and 10% stars; boxes get 20 extra
				// horizontal speed.
				if (r < 0.3D)
				{
					particle = randomiseGiftBox();
					addedSpeed = 20.0f;
				}
				else
				{
					if (r < 0.9D)
					{
						particle = randomiseGiftStripe();
					}
					else
					{
						particle = randomiseGiftStar();
					}
				}
			}
			else
			{
				if (group == STARS)
				{
					particle = randomiseGiftStar();
				}
			}
			particle.x = localPoint.x;
			particle.y = localPoint.y;
			// Example for a box with random 0.5, vMod 1 and scale 1: (20 + 25) / 1000 = 0.045,
			// then a random sign.
			particle.xSpeed = ((float)((addedSpeed + Math.random() * 50.0D * vMod) / 1000.0D * this.scale));
			if (Math.random() < 0.5D)
			{
				particle.xSpeed = (-particle.xSpeed);
			}
			// Negative means upward; random 0.5 and vMod 1 give -(150 + 100) / 1000 = -0.25.
			particle.ySpeed = ((float)(-(150.0D + Math.random() * 200.0D * vMod) / 1000.0D * this.scale));
			// Each piece lands up to 10 × scale below the launch point, which spreads out where
			// they settle.
			particle.yGround = ((float)(localPoint.y + Math.random() * 10.0D * this.scale));
			particle.rotation = ((float)(Math.random() * Math.PI * 2.0D));
			this.myParticleContainer.addChild(particle.getMc());
			if (this.particleManager != null)
			{
				this.particleManager.add(particle.getMc());
			}
			particle.start();
		}
	}

	private GiftParticle randomiseGiftBox ()
	{
		DisplayObjectContainer giftBoxMc = (DisplayObjectContainer)this.myMoroz.getStreetLife().getActorsSpriteTree().get("GiftBox");
		DisplayObject giftBoxRibbonMc = giftBoxMc.getChildByName("ribbon");
		DisplayObject giftBoxBodyMc = giftBoxMc.getChildByName("body");
		int len = GIFT_BOX_COLORS.length;
		// colors are stored as body/ribbon pairs
		int index = (int)Math.floor(Math.random() * len / 2.0D) * 2;
		// The index is even, from 0 to 10, so index + 1 stays within the twelve entries.
		giftBoxBodyMc.setColor(GIFT_BOX_COLORS[index]);
		giftBoxRibbonMc.setColor(GIFT_BOX_COLORS[(index + 1)]);
		float scale = (float)((0.4D + Math.random() * 0.4D) * this.myMoroz.getScale());
		giftBoxMc.setScaleX(scale);
		giftBoxMc.setScaleY(scale);
		GiftParticle particle = new GiftParticle(this, giftBoxMc);
		particle.box = true;
		particle.elasticity = ((float)(0.4D + Math.random() * 0.0D));
		return particle;
	}

	private GiftParticle randomiseGiftStar ()
	{
		DisplayObjectContainer giftStarMc = (DisplayObjectContainer)this.myMoroz.getStreetLife().getActorsSpriteTree().get("GiftStar");
		giftStarMc.setColor(STAR_YELLOW);
		float scale = (float)((0.3D + Math.random() * 0.4D) * this.myMoroz.getScale());
		giftStarMc.setScaleX(scale);
		giftStarMc.setScaleY(scale);
		GiftParticle particle = new GiftParticle(this, giftStarMc);
		particle.box = false;
		particle.elasticity = ((float)(0.4D + Math.random() * 0.1D));
		return particle;
	}

	private GiftParticle randomiseGiftStripe ()
	{
		DisplayObjectContainer giftStripeMc = (DisplayObjectContainer)this.myMoroz.getStreetLife().getActorsSpriteTree().get("GiftStripe");
		giftStripeMc.setColor(RandomUtil.pick(GIFT_BOX_COLORS));
		float scale = (float)((0.3D + Math.random() * 0.2D) * this.myMoroz.getScale());
		giftStripeMc.setScaleX(scale);
		giftStripeMc.setScaleY(scale);
		GiftParticle particle = new GiftParticle(this, giftStripeMc);
		particle.stripe = true;
		particle.elasticity = 0.2F;
		particle.stripeRotationSpeed = 0.0F;
		return particle;
	}

	public void dropParticleContainer ()
	{
		this.myParticleContainer = null;
	}

	public void particleStarted (GiftParticle particle)
	{
		this.myParticles.add(particle);
	}

	public void particleStopped (GiftParticle particle)
	{
		// The particle must be in the list; otherwise indexOf returns -1 and remove throws.
		int index = this.myParticles.indexOf(particle);
		this.myParticles.remove(index);
	}
}
