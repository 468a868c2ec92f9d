/*
 * Marks a house door as a point on a Street where men enter and leave. spawn sends a man from this
 * door along a router-built route, and the create scripts wrap the door walk in a
 * StreetDoorScript. That script holds the location busy while it runs.
 */
package yo.lib.town.street;

import java.util.ArrayList;

import rs.lib.script.Script;

import yo.lib.town.car.CarStreet;
import yo.lib.town.house.Door;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManRouteScript;

public class StreetDoorLocation extends DoorLocation
{
	public StreetDoorLocation (StreetLife street, Door door, String tag, Street _street, CarStreet car)
	{
		super(street, door, tag);
		
		// Road and car street are set before the null-door return, so a door-less location still
		// knows its street; only x and z stay unset.
		road = _street;
		carStreet = car;
		
		if (door == null)
			return;
		
		x = door.enterScreenPoint.x;
		// Depth comes from the street's z1, not from the door.
		z = ((Street)road).z1;
	}
	
	public void spawn (Man man)
	{
		// A random finish location is chosen first, then the router builds the route from this
		// door to it.
		StreetLocation destination = man.getStreetLife().getMenController().randomiseRouteFinish(man, this);
		ArrayList<StreetLocation> route = man.getStreetLife().getMenController().getRouter().buildRoute(this, destination);
		Script sequence = new ManRouteScript(man, route);
		man.runScript(sequence);
	}
	
	public void add (Man man)
	{
		door.spawnMan(man);
		// The door stays busy until a StreetDoorScript on this location clears it.
		this.setBusy(true);
	}
	
	public Script createEnterScript(Man man) {
		// Direction Man.BACK is the one StreetDoorScript checks for a busy door on entry.
		man.setDirection(Man.BACK);
		StreetDoorScript script = new StreetDoorScript(this, man);
		// Entering keeps the man's current depth as the door script's z2.
		script.doorScript.z2 = man.getZ();
		return script;
	}

	public Script createExitScript(Man man, float z) {
		man.setOutside(false);
		StreetDoorScript script = new StreetDoorScript(this, man);
		// NaN asks for a random depth on the street.
		if (Float.isNaN(z))
			z = ((Street)this.road).randomiseZ();
		script.doorScript.z2 = z;
		return script;
	}
	
}
