/*
 * Plays short sounds through one shared SoundPool that is built on first use, caching each loaded
 * sample ID in a static map. Each play and preload method first calls initSoundPool, so a pool
 * released by releaseManager is built again on the next call. Play methods load an unknown key,
 * store its ID, then play it at a volume scaled from the music stream. releaseManager frees the
 * pool and empties the cache, so sample IDs from the released pool are not reused.
 */
package com.cymevia.general.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * This class plays short sounds or ringtones, but plays
 * them as sound effects instead of ringing.
 */
@SuppressLint("NewApi")
public class SdkSoundManager {
	private static String TAG = SdkSoundManager.class.getSimpleName();

	private static SoundPool sSoundPool;

	/**
	 * Maps a resource ID written as decimal text, or a file path, to the sample ID that
	 * SoundPool.load returned; both kinds of key share this map.
	 */
	private static HashMap<String, Integer> sLoadedSounds = new HashMap<String, Integer>();

	@SuppressLint("NewApi")
	private static void initSoundPool() {
		// The pool is built only once and reused until releaseManager sets it back to null; at
		// most three streams play at the same time.
		if (sSoundPool == null) {
			SoundPool.Builder builder = new SoundPool.Builder();
			builder.setMaxStreams(3);

			AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
			attrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
			attrBuilder.setLegacyStreamType(AudioManager.STREAM_ALARM);
			attrBuilder.setUsage(AudioAttributes.USAGE_MEDIA);

			builder.setAudioAttributes(attrBuilder.build());
			sSoundPool = builder.build();
		}
	}

	private static void playLoadedSound(Context context, int soundID) {
		initSoundPool();
		if (context != null) {
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE); 
			//maximum volume for play sound
			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			//current volume for play sound
			int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// The volume is the music stream's current level as a fraction of its maximum, e.g. 5
			// of 15 gives about 0.33, used for both left and right.
			float volume = (float)currentVolume/maxVolume;
			// Priority 1, no loop (0) and normal playback rate (1f).
			sSoundPool.play(soundID, volume, volume, 1, 0, 1f);
		}
	}

	public static void playSound(final Context context, final int resId) {
		initSoundPool();
		// On the first request for this resource it is loaded and played at once; a repeat request
		// skips loading and reuses the cached sample ID.
		if (context != null && sLoadedSounds != null && sLoadedSounds.get(resId + "") == null) {
			final int soundID = sSoundPool.load(context, resId, 1);
			sLoadedSounds.put(resId + "", soundID);
			playLoadedSound(context, soundID);
		} else if (context != null && sLoadedSounds != null) {
			// Without a context nothing is played or loaded.
			playLoadedSound(context, sLoadedSounds.get(resId + ""));
		}
	}

	/**
	 * Loads without playing, so a later playSound finds the cached ID; an already cached resource
	 * is left as it is.
	 */
	public static void preloadSound(final Context context, final int resId) {
		initSoundPool();
		if (context != null && sLoadedSounds != null && sLoadedSounds.get(resId + "") == null) {
			final int soundID = sSoundPool.load(context, resId, 1);
			sLoadedSounds.put(resId + "", soundID);
		}
	}

	/**
	 * Clear all objects in Sound Manager
	 */
	public static void releaseManager() {
		// Frees the pool, then nulls the field so the next play or preload builds a fresh one.
		if (sSoundPool != null) {
			sSoundPool.release();
		}
		sSoundPool = null;
		if (sLoadedSounds != null) {
			// The cached IDs belong to the released pool, so they are dropped too.
			sLoadedSounds.clear();
		}
	}

	//Add preload sound from Path
	public static void preloadSound(final String path) {
		KPLogger.d(TAG,"*** preloadSound");
		initSoundPool();
		if (path != null && sLoadedSounds != null
				&& sLoadedSounds.get(path) == null) {
			// Loads from a file path with priority 1; the ID is cached under the path itself.
			final int soundID = sSoundPool.load(path, 1);
			sLoadedSounds.put(path, soundID);
			KPLogger.d(TAG,"preloadSound: path = " + path + ", soundID = "
					+ soundID);
		}
	}

	//Add play sound from path
	public static void playSound(final Context context, final String path) {
		KPLogger.d(TAG,"*** playSound");
		initSoundPool();
		if (context != null && path != null && sSoundPool != null) {
			if (sLoadedSounds != null
					&& sLoadedSounds.get(path) == null) {
				final int soundID = sSoundPool.load(path, 1);
				sLoadedSounds.put(path, soundID);
				playLoadedSound(context, soundID);
				KPLogger.d(TAG,"playSound: path = " + path + ", soundID = "
						+ soundID);
			} else if (sLoadedSounds != null) {
				// The path is already cached, so the stored sample ID is played without loading
				// again.
				playLoadedSound(context, sLoadedSounds.get(path));
				KPLogger.d(TAG,"playSound: path = " + path + ", soundID = "
						+ sLoadedSounds.get(path));
			}
		}
	}
}
