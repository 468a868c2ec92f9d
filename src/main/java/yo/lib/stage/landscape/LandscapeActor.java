/*
 * An actor bound to a landscape that follows the landscape's stage model. When added to the stage
 * it copies the play state, listens for play changes and uses the stage ticker; when removed it
 * stops, stops listening and drops the ticker. In beta builds a missing stage or stage model
 * raises an exception with diagnostic state, otherwise the call quietly does nothing.
 */
package yo.lib.stage.landscape;

import rs.lib.Log2;
import rs.lib.actor.Actor;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.DisplayObject;

import yo.lib.model.weather.model.Weather;

public class LandscapeActor
extends Actor
{
	protected Landscape myLandscape;

	public LandscapeActor (Landscape landscape, DisplayObject dob)
	{
		super(dob);
		this.setLandscape(landscape);
	}

	public void setLandscape(Landscape landscape)
	{
		if(this.myLandscape == landscape) return;
		this.myLandscape = landscape;
	}

	public Landscape getLandscape()
	{
		return this.myLandscape;
	}

	@Override
	protected void doAdded()
	{
		super.doAdded();
		// Without a landscape the actor gets no play state, listener or ticker.
		if(this.myLandscape == null) return;
		this.setPlay(this.myLandscape.getStageModel().isPlay());
		this.myLandscape.getStageModel().onPlayChange.add(this.onStagePlayChange);
		this.setTicker(this.myLandscape.getStageModel().ticker);
	}

	private EventListener onStagePlayChange = new EventListener()
	{
		public void onEvent(Event event)
		{
			// A disposed actor ignores play changes.
			if(isDisposed()) return;
			if(myLandscape.getYoStage() == null)
			{
				if(Log2.isBeta) {
					throw new RuntimeException("myLandscape.getYoStage() is null, myLandscape.isInitialised()=" + myLandscape.isInitialised() + ", landscape=" + myLandscape + ", this=" + this + ", name=" + name);
				}
				return;
			}
			if(myLandscape.getStageModel() == null) {
				if(Log2.isBeta) {
					String error = "myLandscape.getStageModel() is null, myLandscape.isInitialised()=" + myLandscape.isInitialised();
					if(myLandscape.getYoStage() != null) error += ", yostage.isDisposed()=" + myLandscape.getYoStage().isDisposed();
					throw new RuntimeException(error);
				}
				return;
			}
			setPlay(myLandscape.getStageModel().isPlay());
		}
	};

	@Override
	protected void doRemoved()
	{
		if(this.myLandscape != null)
		{
			// Unsubscribes before super.doRemoved so the listener cannot restart play on an actor
			// that is leaving the stage.
			setPlay(false);
			this.myLandscape.getStageModel().onPlayChange.remove(this.onStagePlayChange);
			setTicker(null);
		}
		super.doRemoved();
	}

	public Weather getWeather()
	{
		// Returns null when the actor has no landscape or, outside beta builds, when the stage
		// model is gone.
		if(myLandscape == null) return null;
		if(myLandscape.getStageModel() == null) {
			if(Log2.isBeta) {
				throw new RuntimeException("myLandscape.getStageModel() == null, Actor.isDisposed()=" + isDisposed() + ", myLandscape.isDisposed()=" + myLandscape.isDisposed() + ", myLandscape.isInitialised()=" + myLandscape.isInitialised());
			}
			return null;
		}
		return myLandscape.getStageModel().getWeather();
	}
}
