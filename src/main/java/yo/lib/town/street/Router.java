package yo.lib.town.street;

import java.util.ArrayList;

/**
 * Finds the way between two places of a street. The built-in streets are one band each, so the
 * way is straight along it.
 */
public class Router {
	public ArrayList<StreetLocation> buildRoute(StreetLocation from, StreetLocation to) {
		ArrayList<StreetLocation> route = new ArrayList<StreetLocation>();
		// Start then finish, walked in this order by ManRouteScript.
		route.add(from);
		route.add(to);
		return route;
	}
}
