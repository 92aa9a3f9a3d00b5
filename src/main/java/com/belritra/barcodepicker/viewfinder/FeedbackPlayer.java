/*
 * Plays the scan feedback: a vibration and a beep, each switchable and each gated by the ringer
 * mode. The beep is loaded into a SoundPool from a raw resource named beep; soundId 0 means
 * nothing is loaded, so loadBeep skips while a sound is loaded and release resets it to allow a
 * later reload. Vibration also needs the VIBRATE permission, checked once in the constructor.
 */
package com.belritra.barcodepicker.viewfinder;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;

import app.display.DensityResources;

public class FeedbackPlayer {
	private boolean beepEnabled = true;
	private boolean vibrateEnabled = true;
	private SoundPool soundPool = null;
	private Vibrator vibrator = null;
	private int vibratePermissionResult = 0;
	private int soundId = 0;
	private long vibrateDurationMs = 300;
	private final AudioManager audioManager;

	public FeedbackPlayer(Context context) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		vibratePermissionResult = context.getPackageManager().checkPermission(
				Manifest.permission.VIBRATE, context.getPackageName());
		this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		this.loadBeep(context);
	}

	private void playBeep() {
		// Beeps only in normal ringer mode, so silent and vibrate modes stay quiet, and only once
		// a sound id exists.
		if (soundPool != null && soundId != 0 && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			soundPool.play(soundId, 1, 1, 1, 0, 1);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private SoundPool createSoundPoolWithAttributes() {
		AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();
		return new SoundPool.Builder()
				.setAudioAttributes(audioAttributes)
				.setMaxStreams(2)
				.build();
	}
	
	@SuppressWarnings("deprecation")
	private SoundPool createLegacySoundPool() {
		return new SoundPool(2, AudioManager.STREAM_RING, 0);
	}

	private void vibrateIfEnabled() {
		// Vibrates for vibrateDurationMs (300 ms) in normal and vibrate ringer modes but not in
		// silent mode.
		if (this.vibrator != null &&
				this.vibratePermissionResult == PackageManager.PERMISSION_GRANTED &&
				this.audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
			this.vibrator.vibrate(vibrateDurationMs);
		}
	}

	public void loadBeep(Context context) {
		// Returns early while a sound is loaded, so repeated camera-open calls do not build a
		// second pool.
		if (soundId != 0 || context == null) {
			return;
		}
		int beepResourceId = DensityResources.getResourceId(context, "beep", "raw");
		// With no beep resource the id is 0 and no pool is made, so playBeep stays silent.
		if (beepResourceId != 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				soundPool = this.createSoundPoolWithAttributes();
			} else {
				soundPool = this.createLegacySoundPool();
			}

			try {
				soundId = soundPool.load(context, beepResourceId, 1);
			} catch (Resources.NotFoundException exception) {
				exception.printStackTrace();
			}
		}
	}

	public void setVibrateEnabled(boolean enabled) {
		this.vibrateEnabled = enabled;
	}

	public void playFeedback() {
		if (this.vibrateEnabled) {
			this.vibrateIfEnabled();
		}
		if (this.beepEnabled) {
			this.playBeep();
		}
	}

	public void setBeepEnabled(boolean enabled) {
		this.beepEnabled = enabled;
	}

	public void release() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		soundId = 0;
	}
}
