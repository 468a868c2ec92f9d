/*
 * Configures a Motorbike for the Harley symbol: width 204, seat points scaled by vector scale ×
 * 0.35, speed range, headlight, ground light and two honk sounds.
 */
package yo.lib.town.motorbike;

import rs.lib.graphics.Point2;

import yo.lib.town.street.StreetLife;

public class Harley extends Motorbike
{
	public Harley (StreetLife streetLife)
	{
		super(streetLife, "HarleySymbol");
		setIdentityWidth(204.0F);
		float scale = streetLife.getLandscape().getVectorScale() * 0.35F;
		this.myDriverSitPoint = new Point2(-57.0F * scale, -60.0F * scale);
		this.myPassengerSitPoint = new Point2(-85.0F * scale, -62.0F * scale);
		setSpeedRange(0.06F, 0.15F);
		addHeadlight(48.0F, -83.0F);
		setGroundLightPoint(120.0F, 40.0F);
		this.honkSoundNames = new String[]{"harley-01", "harley-02"};
	}
}
