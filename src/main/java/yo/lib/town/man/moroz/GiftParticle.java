/*
 * Moves one gift piece through a simple fall. Gravity pulls it down until it reaches its own
 * ground line yGround, where it bounces and loses energy, slides with friction and, for boxes,
 * rolls. start registers the particle with its GiftParticleHost and stop removes it, so the host's
 * tick calls tick only while the particle runs. The host supplies gravity and scale, and scale
 * also sets the stop thresholds. Each tick writes position and rotation to the display object.
 */
package yo.lib.town.man.moroz;

import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;

public class GiftParticle {
	/**
	 * Shared counter that gives each particle a distinct display name.
	 */
	private static long ourId = 0L;
	private long myId;
	public float x;
	public float y;
	public float xSpeed;
	public float ySpeed;
	public float rotation;
	public float elasticity;
	public float stripeRotation;
	public float stripeRotationSpeed;
	public float yGround;
	public boolean box;
	public boolean stripe;
	public boolean running;
	private float myStartScaleX;
	private float myStartScaleY;
	private GiftParticleHost myHost;
	protected DisplayObject myMc;

	public GiftParticle (GiftParticleHost host, DisplayObjectContainer mc)
	{
		this.x = 0;
		this.y = 0;
		this.xSpeed = 0;
		this.ySpeed = 0;
		this.rotation = 0;
		this.elasticity = 0.4f;
		this.stripeRotation = 0;
		this.stripeRotationSpeed = 0.6f;
		this.yGround = 0;
		this.box = false;
		this.stripe = false;
		this.running = false;
		this.myId = (ourId++);
		this.myHost = host;
		this.myMc = mc;
		mc.name = ("particle-" + this.myId);
		mc.setInteractive(false);
	}

	public void start ()
	{
		this.running = true;
		this.myStartScaleX = this.myMc.getScaleX();
		this.myStartScaleY = this.myMc.getScaleY();
		this.myHost.particleStarted(this);
	}

	public void stop ()
	{
		// Unregister before clearing running, because the host's tick loop checks running after
		// this call to adjust its index.
		this.myHost.particleStopped(this);
		this.running = false;
	}

	public void tick (float delta)
	{
		if (delta > 50.0f)
		{
			delta = 50.0f;
		}
		float acceleration = 0.0f;
		float speedAcceleration = 0.0f;
		if (this.y < this.yGround)
		{
			acceleration = this.myHost.groundAcceleration * this.myHost.scale;
		}
		// friction while sliding on the ground
		if ((this.y == this.yGround) && (this.xSpeed != 0.0f))
		{
			// Friction is proportional to speed; if a step would reverse the direction of travel,
			// speed is set to zero instead.
			speedAcceleration = -1.5f * this.xSpeed / 1000.0f;
			if ((this.xSpeed + speedAcceleration * delta) * this.xSpeed < 0.0f)
			{
				this.xSpeed = 0.0f;
				speedAcceleration = 0.0f;
			}
		}
		this.xSpeed += speedAcceleration * delta;
		acceleration *= delta;
		if (this.ySpeed * (this.ySpeed + acceleration) == -1.0f)
		{
			acceleration = 0.0f;
		}
		if (this.y + (this.ySpeed + acceleration) * delta > this.yGround)
		{
			acceleration = 0.0f;
		}
		this.ySpeed += acceleration;
		this.x += this.xSpeed * delta;
		this.y += this.ySpeed * delta;
		// bounce off the ground
		if ((this.ySpeed > 0.0f) && (this.y > this.yGround))
		{
			// Snap to the ground, keep 75% of horizontal speed and reflect vertical speed: ySpeed
			// 0.3 with elasticity 0.4 becomes -0.12.
			this.y = this.yGround;
			this.xSpeed = (float) (this.xSpeed * 0.75D);
			this.ySpeed *= this.elasticity;
			this.ySpeed = (-this.ySpeed);
			float threshold = 0.01f * this.myHost.scale;
			if (Math.abs(this.ySpeed) < threshold)
			{
				this.ySpeed = 0.0f;
				if (this.xSpeed == 0.0f)
				{
					stop();
					return;
				}
			}
		}
		float speedThreshold = 0.005f * this.myHost.scale;
		if (Math.abs(this.xSpeed) < speedThreshold)
		{
			this.xSpeed = 0.0f;
			if (this.ySpeed == 0.0f)
			{
				stop();
				return;
			}
		}
		float rotationDelta = this.xSpeed * 0.15f / this.myHost.scale;
		if ((this.box) && (this.xSpeed != 0.0f))
		{
			// Slow-rolling boxes keep turning at 0.0055 until they would pass 2π or 0, then settle
			// at rotation 0.
			if (Math.abs(rotationDelta) < 0.0055f)
			{
				if (this.rotation != 0.0f)
				{
					if (this.xSpeed > 0.0f)
					{
						rotationDelta = 0.0055f;
					}
					else
					{
						rotationDelta = -0.0055f;
					}
					float nextRotation = this.rotation + rotationDelta * delta;
					if (((rotationDelta > 0.0f) && (nextRotation > Math.PI * 2))
						|| ((rotationDelta < 0.0f) && (nextRotation < 0.0f)))
					{
						this.rotation = 0.0f;
						rotationDelta = 0.0f;
					}
				}
				else
				{
					rotationDelta = 0.0f;
				}
			}
		}
		// Adding 2π before the remainder keeps a backward step from leaving a negative angle.
		this.rotation = ((float) ((this.rotation + rotationDelta * delta + Math.PI * 2) % (Math.PI * 2)));
		this.myMc.setX(this.x);
		this.myMc.setY(this.y);
		this.myMc.setRotation(this.rotation);
	}

	public DisplayObject getMc ()
	{
		return this.myMc;
	}
}
