package yo.lib.town.man;

import dragonBones.ArmatureFactory;

import yo.lib.town.street.StreetLife;

/**
 * What the people of a street are made with: the street, and the factory of their figures.
 */
public class CreatureContext {
	/**
	 * Shared by all people of the street; the factory builds their armatures.
	 */
	public final StreetLife streetLife;
	public final ArmatureFactory armatureFactory;

	public CreatureContext(StreetLife streetLife, ArmatureFactory armatureFactory) {
		this.streetLife = streetLife;
		this.armatureFactory = armatureFactory;
	}
}
