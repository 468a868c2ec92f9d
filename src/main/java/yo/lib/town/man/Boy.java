package yo.lib.town.man;

import rs.lib.util.RandomUtil;

import yo.lib.town.street.StreetLife;

/**
 * A child of 6 to 12, smaller than the grown-ups by age.
 */
public class Boy extends Man {
	public Boy(StreetLife streetLife) {
		super(streetLife);
		age = 9;
	}

	@Override
	public void randomise() {
		// The age is drawn before super.randomise, so the figure is built and scaled for it.
		age = RandomUtil.randomFloat(6, 12);
		super.randomise();
	}

	@Override
	public float getBodyScale() {
		return AnthropoUtil.getInfantScaleForAge(age);
	}
}
