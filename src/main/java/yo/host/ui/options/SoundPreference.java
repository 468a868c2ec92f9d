/*
 * A settings row with a seek bar that sets a sound volume and plays a looping rain sound while the
 * user drags it, so the level can be heard. The bar position is mirrored in savedProgress whenever
 * no bar is bound or a new view is bound, which lets getProgress answer before the row is on
 * screen. The sound controller and the looping sound are created lazily on the first touch and
 * disposed by releaseSound, which removal from the hierarchy also triggers.
 */
package yo.host.ui.options;

import android.content.Context;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import rs.lib.sound.LoopingSound;
import rs.lib.sound.SoundController;

import yo.app.R;

public class SoundPreference extends Preference {
	private SeekBar seekBar;
	private SoundController soundController;
	private LoopingSound rainSound;
	private TextView nameView;

    public SoundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoundPreference(Context context) {
        super(context);
    }

	@Override
	protected void onPrepareForRemoval() {
		super.onPrepareForRemoval();
		releaseSound();
	}

	/**
	 * Disposes the sound before the controller it was created with; fields are nulled, so repeated
	 * calls do nothing.
	 */
	public void releaseSound() {
		if (this.rainSound != null) {
			this.rainSound.dispose();
			this.rainSound = null;
		}

		if (this.soundController != null) {
			this.soundController.dispose();
			this.soundController = null;
		}
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		View view = holder.itemView;
		// On a rebind the old bar's position is kept and its listener detached, so the old view no
		// longer changes the volume.
		if (seekBar != null) {
			savedProgress = seekBar.getProgress();
			seekBar.setOnSeekBarChangeListener(null);
		}
		seekBar = (SeekBar)view.findViewById(R.id.seekBar);

		// Progress is restored before the listener is attached on the next line.
		seekBar.setProgress(savedProgress);

		seekBar.setOnSeekBarChangeListener(seekBarListener);

		nameView = (TextView)view.findViewById(R.id.soundName);
		nameView.setText(getTitle());
	}

	private int savedProgress = 0;

	public void setSavedProgress(int savedProgress) {
		this.savedProgress = savedProgress;
	}

	public int getProgress() {
		if (seekBar == null) {
			return savedProgress;
		}
		return seekBar.getProgress();
	}

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Playback stops on release, but the sound objects are kept for the next drag.
			if (rainSound != null) {
				rainSound.setPlay(false);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			if (soundController == null) {
				soundController = new SoundController(getContext(), "sound");
				updateVolume();
			}

			if (rainSound == null) {
				rainSound = new LoopingSound(soundController, "yolib/rain_universal1.ogg");
				rainSound.setVolume(0.6f);
			}
			rainSound.setPlay(true);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			updateVolume();
		}

		private void updateVolume() {
			if (rainSound == null) {
				return;
			}
			// Divides by 100, so a progress of 45 gives a volume of 0.45; this assumes a 0 to 100
			// bar.
			float volume = seekBar.getProgress() / 100.0f;

			soundController.setVolume(volume);
		}
	};
}
