/*
 * Vehicle that carries an optional driver and passenger, each a Man added as a child at seat
 * points that subclasses set. Only the DRIVING state moves it, and taps cycle its preferred speed.
 */
package yo.lib.town.motorbike;

import rs.lib.graphics.Point2;
import rs.lib.graphics.TouchEvent;
import rs.lib.util.RandomUtil;

import yo.lib.town.Vehicle;
import yo.lib.town.car.CarColor;
import yo.lib.town.man.Man;
import yo.lib.town.street.StreetLife;

public class Motorbike extends Vehicle
{
	private Man myDriver;
	protected Point2 myDriverSitPoint;
	private Man myPassenger;
	protected Point2 myPassengerSitPoint;
	private int myTapCount = 0;

	public Motorbike (StreetLife lifeScreen, String symbolName)
	{
		super(lifeScreen, symbolName, 0.35F);
	}

	@Override
	public void doDispose ()
	{
		if (this.myDriver != null)
		{
			this.myDriver.dispose();
			this.myDriver = null;
		}
		if (this.myPassenger != null)
		{
			this.myPassenger.dispose();
			this.myPassenger = null;
		}
		super.doDispose();
	}

	@Override
	public void randomise ()
	{
		super.randomise();
		// -1 means no color was chosen, so bikes then draw from the CarColor.BUG palette.
		if (this.myColor == -1)
		{
			this.myColor = RandomUtil.pick(CarColor.BUG);
		}
	}

	@Override
	public void tick (float delta)
	{
		super.tick(delta);
		// Only DRIVING moves the bike, toward its preferred speed.
		switch (this.myState)
		{
			case DRIVING:
				tickSpeed(delta, this.myPreferredSpeed, this.myPreferredAcceleration);
				tickMotion(delta);
				break;
		}
	}

	public void selectDriver (Man man)
	{
		// Selecting the same man again does nothing; a different previous driver is disposed. The
		// seat point must already be set.
		if (this.myDriver == man)
		{
			return;
		}
		if (this.myDriver != null)
		{
			this.myDriver.dispose();
		}
		this.myDriver = man;
		man.setX(this.myDriverSitPoint.x);
		man.setY(this.myDriverSitPoint.y);
		addChild(man);
	}

	public void selectPassenger (Man man)
	{
		if (this.myPassenger == man)
		{
			return;
		}
		if (this.myPassenger != null)
		{
			this.myPassenger.dispose();
		}
		this.myPassenger = man;
		man.setX(this.myPassengerSitPoint.x);
		man.setY(this.myPassengerSitPoint.y);
		addChild(man);
	}

	@Override
	protected void onTap (TouchEvent event)
	{
		super.onTap(event);
		// Taps cycle the target through half, half and four times the current speed. At 0.1 the
		// targets are 0.05, then half of whatever speed was reached, then four times that speed.
		float value = this.xSpeed;
		if (this.myTapCount % 3 == 0)
		{
			value = this.xSpeed / 2.0f;
		}
		if (this.myTapCount % 3 == 1)
		{
			value = this.xSpeed / 2.0f;
		}
		if (this.myTapCount % 3 == 2)
		{
			value = this.xSpeed * 4.0f;
		}
		this.myPreferredSpeed = value;
		this.myTapCount += 1;
	}
}
