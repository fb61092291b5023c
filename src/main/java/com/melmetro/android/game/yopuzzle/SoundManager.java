/*
 * Keeps one shared sound player: a SoundPool of short effects looked up by small integer ids, and
 * one MediaPlayer for background music. The instance is built on the first getInstance call with
 * the application context, and the SoundPool setup is chosen by API level. The static playSound
 * does nothing until then. playMusic stops any current track, picks a random track for the
 * requested type and restarts it on completion, moving to a new random pick after three plays. The
 * enable flags only gate future calls.
 */
package com.melmetro.android.game.yopuzzle;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

import com.melmetro.android.game.yopuzzle.license.DeviceInfo;
import com.melmetro.android.game.yopuzzlePenguins.R;

import java.util.Random;

public class SoundManager
{
	private static SoundManager instance = null;
	
	private Context context;
	
	private SoundPool soundPool;
	private SparseIntArray soundIds;
	private boolean soundEnabled = true;
	private boolean musicEnabled = true;
	
	private MediaPlayer musicPlayer = null;
	private int musicType = 0;
	private int loopCount = 0;
	
	public static SoundManager getInstance(Context c)
	{
		// Only the first caller's context is used, and later contexts are ignored.
		if(instance == null)
			instance = new SoundManager(c);
		
		return instance;
	}
	
	public static void playSound(int type)
	{
		if(instance == null)
			return;
		
		instance.playEffect(type);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void initSoundPoolLollipop()
	{
		AudioAttributes attr = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();
		// Up to 5 streams at once, as in the legacy pool.
		soundPool = new SoundPool.Builder()
				.setMaxStreams(5)
				.setAudioAttributes(attr)
				.build();
	}
	
	@SuppressWarnings("deprecation")
	private void initLegacySoundPool()
	{
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	}
	
	private void loadSounds()
	{
		if(DeviceInfo.isLollipopOrLater())
			initSoundPoolLollipop();
		else
			initLegacySoundPool();
		
		soundIds = new SparseIntArray();
		// load returns the pool's id at once while decoding goes on in the background, so an
		// effect played very early may be silent.
		soundIds.put(1, soundPool.load(context, R.raw.sound_win, 1));
		soundIds.put(2, soundPool.load(context, R.raw.sound_click, 1));
		soundIds.put(3, soundPool.load(context, R.raw.sound_start, 1));
		soundIds.put(4, soundPool.load(context, R.raw.sound_join, 1));
		soundIds.put(5, soundPool.load(context, R.raw.sound_rotate, 1));
		soundIds.put(6, soundPool.load(context, R.raw.sound_lose, 1));
		soundIds.put(7, soundPool.load(context, R.raw.sound_move, 1));
		soundIds.put(9, soundPool.load(context, R.raw.sound_wrong, 1));
		soundIds.put(8, soundPool.load(context, R.raw.sound_turn, 1));
		soundIds.put(10, soundPool.load(context, R.raw.sound_swap, 1));
	}
	
	private SoundManager(Context c)
	{
		context = c.getApplicationContext();
		loadSounds();
	}
	
	public void playEffect(int effectId)
	{
		if(!soundEnabled)
			return;
		
		// An unmapped effect id gives 0 from the SparseIntArray, which plays nothing.
		int soundId = soundIds.get(effectId);
		
		// Plays at full volume on both channels, with priority 1, no loop and normal rate.
		soundPool.play(soundId, 1F, 1F, 1, 0, 1F);
	}
	
	public int getMusicType()
	{
		return musicType;
	}
	
	public void pauseMusic()
	{
		if(musicPlayer == null)
			return;
		
		musicPlayer.pause();
	}
	
	public void resumeMusic()
	{
		if(musicPlayer == null)
			return;
		
		musicPlayer.start();
	}
	
	public void stopMusic()
	{
		if(musicPlayer == null)
			return;
		
		// The listener is detached first so the released player can no longer restart or replace
		// itself.
		musicPlayer.setOnCompletionListener(null);
		musicPlayer.stop();
		musicPlayer.release();
		musicPlayer = null;
		musicType = 0;
	}
	
	public void playMusic(int type)
	{
		if(!musicEnabled)
			return;
		
		// Music stops even for an unknown type, so playMusic(0), for example, just silences it.
		stopMusic();
		
		int musicId = 0;
		Random rd = new Random();
		
		switch(type)
		{
		case 1:
			int[] bgNormal = {
					R.raw.music_menu_1,
					R.raw.music_menu_2
				};
			musicId = bgNormal[rd.nextInt(bgNormal.length)];
			break;
		case 2:
			int[] bgGame = {
					R.raw.music_bg_1,
					R.raw.music_bg_2,
					R.raw.music_bg_3,
					R.raw.music_bg_4,
					R.raw.music_bg_5
				};
			musicId = bgGame[rd.nextInt(bgGame.length)];
			break;
		}
		
		if(musicId == 0)
			return;
		
		musicPlayer = MediaPlayer.create(context, musicId);
		
		// create returns null on failure, which leaves musicType at 0 from stopMusic.
		if(musicPlayer == null)
			return;
		
		musicType = type;
		
		musicPlayer.start();
		
		loopCount = 0;
		
		musicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer m)
			{
				// For example, completions one and two restart the same track, and the third calls
				// playMusic, which releases this player and resets the count. If music was
				// disabled in the meantime, playMusic returns at once and the finished track is
				// not restarted.
				loopCount++;
				
				// after three plays pick another random track of the same type
				if(loopCount == 3)
				{
					playMusic(musicType);
				}
				else
				{
					m.start();
				}
			}
		});
	}
	
	public void setSoundEnabled(boolean b)
	{
		soundEnabled = b;
	}
	
	public void setMusicEnabled(boolean b)
	{
		musicEnabled = b;
	}
	
	public void release()
	{
		stopMusic();
	}
}
