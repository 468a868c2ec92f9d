/*
 * Configures a Motorbike for the Vespa symbol: width 160, speed range, headlight, ground light and
 * four honk sounds. Seat points use vector scale × 0.35, while preferred acceleration is 0.0001
 * times the unreduced vector scale.
 */
package yo.lib.town.motorbike;

import rs.lib.graphics.Point2;

import yo.lib.town.street.StreetLife;

public class Vespa extends Motorbike
{
	private static final float ACCELERATION = 0.000100000005F;

	public Vespa (StreetLife streetLife)
	{
		super(streetLife, "VespaSymbol");
		float scale = streetLife.getLandscape().getVectorScale();
		float driverScale = scale * 0.35F;
		setIdentityWidth(160.0F);
		setSpeedRange(0.06F, 0.15F);
		addHeadlight(42.0F, -91.0F);
		setGroundLightPoint(140.0F, 50.0F);
		this.myDriverSitPoint = new Point2(-30.0F * driverScale, -72.0F * driverScale);
		this.myPassengerSitPoint = new Point2(-60.0F * driverScale, -72.0F * driverScale);
		this.myPreferredAcceleration = (ACCELERATION * scale);
		this.honkSoundNames = new String[]{"vespa-01", "vespa-02", "vespa-03", "vespa-04"};
	}
}
