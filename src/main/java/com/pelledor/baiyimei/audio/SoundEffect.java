/*
 * A short prompt sound is played on whichever stream is in use, and low volumes can be raised. The
 * constructor loads the same raw resource into two SoundPools, one on the voice-call stream and
 * one on the music stream, each limited to one stream at a time. playSound uses the voice-call
 * pool when BluetoothMicManager.isScoOn() and the music pool otherwise. adjustVolume looks at the
 * voice-call stream only once music is already at half its maximum or more.
 */
package com.pelledor.baiyimei.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.speech.BluetoothMicManager;

/**
 * A single-instance enum. The constructor runs on first use, so AppState.applicationContext must be set by
 * then.
 */
public enum  SoundEffect {
    INSTANT;
    private SoundPool pool;
    private SoundPool musicPool;
    /**
     * Sound IDs returned by load; -1 until the constructor assigns them.
     */
    private int startSoundId = -1;
    private int musicSoundId = -1;

    SoundEffect() {
        if (pool == null || musicPool == null || startSoundId == -1 || musicSoundId == -1) {
            // pool plays on the voice-call stream (used while SCO is on), and musicPool plays on
            // the music stream. Both load the same sound.
            pool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);
            //加载音效资源文件
            startSoundId = pool.load(AppState.applicationContext, R.raw.bdspeech_recognition_start_bluetooth, 1);
            musicPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            musicSoundId = musicPool.load(AppState.applicationContext, R.raw.bdspeech_recognition_start_bluetooth, 2);
        }
    }

    /**
     * Music below half its maximum is raised to exactly half, by integer division: with a maximum
     * of 15, a level of 5 becomes 7. Otherwise, a voice-call level below half is raised to its
     * full maximum.
     */
    public void adjustVolume() {
        AudioManager manager = (AudioManager) AppState.applicationContext.getSystemService(Context.AUDIO_SERVICE);
        if (manager.getStreamVolume(AudioManager.STREAM_MUSIC)
                < manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2) {
            manager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        } else if (manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
                < manager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) / 2) {
            manager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    manager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    /**
     * play returns a stream ID, or 0 when it fails, for example if loading has not finished, since
     * load works asynchronously. The value is only logged.
     */
    public void playSound() {
        if (BluetoothMicManager.isScoOn()) {
            Log.e("测试", "SoundPool111:" + pool.play(startSoundId, 1, 1, 0, 0, 1));

        } else {
            Log.e("测试", "SoundPool222:" + musicPool.play(musicSoundId, 1, 1, 0, 0, 1));

        }

    }

}
