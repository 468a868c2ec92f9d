/*
 * Holds the state the sound controllers share. That state is a snapshot of sun, season, weather
 * and time read from the stage model, the timer queue the controllers post events on, and the
 * registered loops, players and pools. readStageModel refreshes the snapshot that the controllers'
 * update methods read. setPlay and dispose fan out to the queue and to each registered sound.
 * timerQueue is not assigned here, so it must be set before any controller schedules a sound.
 */
package yo.lib.sound;

import java.util.ArrayList;

import rs.lib.astro.AstroUtil;
import rs.lib.time.TimerQueue;
import rs.lib.sound.SoundController;
import rs.lib.sound.LoopingSound;
import rs.lib.sound.SoundPlayer;
import rs.lib.sound.SoundPool;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.Precipitation;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.model.YoStageModel;

public class UniversalSoundContext {
	public SoundController soundManager;
	/**
	 * Shared by every controller built on this context. It is null after dispose.
	 */
	public TimerQueue timerQueue;
	public float msGmt;
	public double sunElevation;
	public boolean isSunRising;
	public String seasonId;
	public YoStageModel stageModel;
	/**
	 * Holds the precipitation intensity while it rains or hails, otherwise null. Several
	 * controllers treat "light" specially and go silent on any other value.
	 */
	public String rainIntensity;
	public float tem;
	public float windSpeed;
	public Weather weather;
	
	/**
	 * Each list is created on its first add, so it stays null until something of its kind is
	 * registered. The loops below skip null lists.
	 */
	private ArrayList<LoopingSound> myLoops;
	private ArrayList<SoundPlayer> myPlayers;
	private ArrayList<SoundPool> myPools;

	public UniversalSoundContext(SoundController soundManager, YoStageModel stageModel) {
		this.soundManager = soundManager;
		this.stageModel = stageModel;
	}
	
	public void dispose() {
		if(timerQueue != null) {
			timerQueue.dispose();
			// Nulling the queue makes a later setPlay skip it.
			timerQueue = null;
		}
		if(myLoops != null) {
			int n = myLoops.size();
			for(int i = 0; i < n; i++) {
				myLoops.get(i).dispose();
			}
		}
		if(myPlayers != null) {
			int n = myPlayers.size();
			for(int i = 0; i < n; i++) {
				myPlayers.get(i).dispose();
			}
		}
		if(myPools != null) {
			int n = myPools.size();
			for(int i = 0; i < n; i++) {
				myPools.get(i).dispose();
			}
		}
	}
	
	public void setPlay(boolean isOn) {
		if(timerQueue != null) {
			timerQueue.setRunning(isOn);
		}
		if(myLoops != null) {
			int n = myLoops.size();
			for(int i = 0; i < n; i++) {
				myLoops.get(i).setPlay(isOn);
			}
		}
		if(myPlayers != null) {
			int n = myPlayers.size();
			for(int i = 0; i < n; i++) {
				myPlayers.get(i).setPlay(isOn);
			}
		}
		if(myPools != null) {
			int n = myPools.size();
			for(int i = 0; i < n; i++) {
				myPools.get(i).setPlay(isOn);
			}
		}
	}

	public void add(LoopingSound loop) {
		if(myLoops == null) {
			myLoops = new ArrayList<LoopingSound>();
		}
		myLoops.add(loop);
	}
	
	public void add(SoundPlayer player) {
		if(myPlayers == null) {
			myPlayers = new ArrayList<SoundPlayer>();
		}
		myPlayers.add(player);
	}

	public void add(SoundPool pool) {
		if(myPools == null) {
			myPools = new ArrayList<SoundPool>();
		}
		myPools.add(pool);
	}

	public void readStageModel() {
		MomentModel momentModel = stageModel.momentModel;
		sunElevation = momentModel.astro.sunMoonState.sunPosition.elevation;
		seasonId = momentModel.day.getSeasonId();
		isSunRising = AstroUtil.isRising(momentModel.astro.sunMoonState.sunPosition);
		msGmt = stageModel.moment.getGmt().getTime();
		weather = stageModel.getWeather();
		tem = weather.temperature.value;
		windSpeed = weather.wind.speed.value;
		// Reset on every read so that rain which has stopped clears the old intensity.
		rainIntensity = null;
		Precipitation p = weather.sky.precipitation;
		if(p.isRain() || p.isHail()) {
			rainIntensity = p.intensity;
		}
	}
	
	public boolean isWinterOrNaked() {
		// Comparing with equals on the constant gives false for a null season instead of throwing.
		return SeasonMap.SEASON_WINTER.equals(seasonId) || SeasonMap.SEASON_NAKED.equals(seasonId);
	}

}
