package yo.lib.town.man;

import yo.lib.town.street.StreetLife;

/**
 * A grown-up of the street, a man or a woman as the body says.
 */
public class NewMan extends Man {
	/**
	 * The role of a rider of a big motorbike, dressed for it.
	 */
	public static final int BIKER = 1;

	/**
	 * NewManBody compares role with BIKER to dress him in the black jacket and boots.
	 */
	public NewMan(StreetLife streetLife) {
		super(streetLife);
	}
}
