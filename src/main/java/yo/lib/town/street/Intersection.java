package yo.lib.town.street;

/**
 * Where two roads cross. The streets of the built-in landscapes cross none, so a road's list of
 * them stays empty.
 */
public class Intersection {
}
