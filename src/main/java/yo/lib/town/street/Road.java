/*
 * Holds a road segment spanning x1 to x2 at depth z1 to z2, together with its intersections and
 * the actors currently on it. add and remove update the actor list and notify listeners through
 * onActorAdded and onActorRemoved. Both send one shared ActorEvent.
 */
package yo.lib.town.street;

import java.util.ArrayList;

import rs.lib.actor.Actor;
import rs.lib.actor.ActorEvent;
import rs.lib.event.EventDispatcher;

public class Road
{
	private StreetLife myHost;
	
	public EventDispatcher onActorAdded = new EventDispatcher();
	public EventDispatcher onActorRemoved = new EventDispatcher();
	private ActorEvent myCurrentActorEvent = new ActorEvent("child", null);
	
	public String id = null;
	
	public float x1 = 0;
	public float x2 = 0;
	public float z1 = 0;
	public float z2 = 0;
	
	public ArrayList<Intersection> intersections = new ArrayList<Intersection>();
	
	private ArrayList<Actor> myActors = new ArrayList<Actor>();
	
	public Road (float _x1, float _x2, float _z1)
	{
		// NaN for z2 makes the four-argument constructor copy z1, giving a road at a single depth.
		this(_x1, _x2, _z1, Float.NaN);
	}
	
	public Road (float _x1, float _x2, float _z1, float _z2)
	{
		x1 = _x1;
		x2 = _x2;
		z1 = _z1;
		z2 = Float.isNaN(_z2) ? _z1 : _z2;
	}
	
	public void init (StreetLife host)
	{
		myHost = host;
	}
	
	public void add (Actor actor)
	{
		// No duplicate check, so the same actor added twice appears twice and fires two events.
		myActors.add(actor);
		myCurrentActorEvent.actor = actor; // the event object is reused
		onActorAdded.dispatch(myCurrentActorEvent);
		// The actor is cleared after dispatch, so a listener that keeps the event later sees null.
		myCurrentActorEvent.actor = null;
	}
	
	public void remove (Actor actor)
	{
		int index = myActors.indexOf(actor);
		// Removing an actor not on the road does nothing and dispatches nothing; only the first
		// occurrence is removed.
		if (index == -1)
			return;
		
		myActors.remove(index);
		
		myCurrentActorEvent.actor = actor; // the event object is reused
		onActorRemoved.dispatch(myCurrentActorEvent);
		myCurrentActorEvent.actor = null;
	}
	
	public ArrayList<Actor> getActors ()
	{
		// Returns the live list, so changes made through it bypass both events.
		return myActors;
	}
	
	public String toString ()
	{
		return "id=" + id + ", x1=" + x1 + ", x2=" + x2 + ", z1=" + z1 + ", z2=" + z2;
	}
}
