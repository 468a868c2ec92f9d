/*
 * Drives one looping cricket recording, registered with the shared context so that the context's
 * setPlay and dispose reach it. update enables the loop only when all of these hold: the season is
 * neither winter nor naked, the sun is not rising, there is no rain, the sky is not overcast, and
 * the temperature is unknown or above 5. Volume follows the dawn factor; otherwise the loop is
 * disabled.
 */
package yo.lib.sound;

import rs.lib.sound.SoundPlayer;

public class CricketSoundController extends MultiSoundController {
	
	private SoundPlayer myCricketsPlayer;
	
	public CricketSoundController(UniversalSoundContext context) {
		super(context);
		SoundPlayer player = new SoundPlayer(context.soundManager, "yolib/crickets_loop_1");
		player.setLooping(true);
		myCricketsPlayer = player;
		mySoundContext.add(myCricketsPlayer);
	}

	public void update() {
		UniversalSoundContext sc = this.mySoundContext;
		boolean isWinterOrNaked = sc.isWinterOrNaked();
		float volume = Float.NaN;
		if(!isWinterOrNaked && !sc.isSunRising) {
			if((sc.rainIntensity == null) && !sc.weather.sky.isOvercast() && (Float.isNaN(sc.tem) || sc.tem > 5)) {
				volume = SoundControllerUtil.findDawnVolumeFactor(sc.sunElevation);
			}
		}
		SoundPlayer player = myCricketsPlayer;
		boolean isEnabled = !Float.isNaN(volume);
		player.setEnabled(isEnabled);
		if(isEnabled) {
			// Peak volume is 0.04, reached when the dawn factor is 1 at the horizon.
			player.setVolume(0.01f*volume*4);
		}
	}

}
