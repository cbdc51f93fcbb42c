/*
 * A single process-wide MediaPlayer is driven here, along with pausing and resuming around phone
 * calls. loadMedia builds a new player for a URL and prepares it in the background. When it is
 * prepared, it calls startPlayback unless speech or recognition is active; when a track completes,
 * playNext moves on through AppState.trackList or AppState.audioList. All methods share the static
 * fields currentUrl, player, paused, errorOccurred and resumePosition, and release() resets them
 * together. phoneStateListener, registered by listenPhoneState, pauses for calls, announces the
 * caller and may resume afterwards, while ProgressThread posts ProgressEvents during playback.
 */
package com.pelledor.baiyimei.audio;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.model.AudioItem;
import com.pelledor.baiyimei.model.MusicItem;
import com.pelledor.baiyimei.model.Track;
import com.pelledor.baiyimei.speech.BaiduRecognizer;
import com.pelledor.baiyimei.speech.BaiduSpeechSynthesizer;
import com.pelledor.baiyimei.speech.BluetoothMicManager;
import com.pelledor.baiyimei.speech.LocalSpeechPlayer;
import com.pelledor.baiyimei.speech.RecognitionManager;
import com.pelledor.baiyimei.state.FmPlayEvent;
import com.pelledor.baiyimei.state.ToastEvent;
import com.pelledor.baiyimei.state.ProgressEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MediaUtil {

    /**
     * When true, the call-idle branch does not resume playback and pausePlayback also resets the
     * audio mode to normal; playNext and playPrevious set it back to false.
     */
    public static boolean autoResume = false;
    /**
     * Resolved when the class is first loaded, so AppState.applicationContext must already be set before any
     * use of MediaUtil.
     */
    static TelephonyManager telephonyManager = (TelephonyManager) AppState.applicationContext.getSystemService
            (Context.TELEPHONY_SERVICE);
    /**
     * URL of the current player's source; empty means none. loadMedia skips any URL equal to this
     * one, and playNext/playPrevious find the current item by matching it.
     */
    private static String currentUrl = "";
    private static MediaPlayer player;
    /**
     * Set by pausePlayback, or by onPrepared when it holds playback back for speech; cleared by
     * startPlayback and release. release also reads it to decide whether stop() may be called.
     */
    private static boolean paused = false;
    /**
     * At most one progress thread exists: startProgressThread creates one only while this is null,
     * and stopProgressThread nulls it after interrupting.
     */
    private static Thread progressThread;
    public static boolean looping = false;
    private static boolean resumeOnCallEnd = false;
    /**
     * Set by the error listener so that the completion callback which follows an error does not
     * advance to the next track; cleared when startPlayback starts a player.
     */
    private static boolean errorOccurred = false;
    /**
     * Position setStreamType restores on the rebuilt player once it is prepared; 0 means none.
     */
    private static int resumePosition = 0;

    /**
     * Ringing and off-hook both set AppState.inCall and pause; idle clears inCall and may resume
     * what the call paused.
     */
    public static PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                AppState.inCall = true;
                pausePlayback();

                // An empty number announces nothing, a null number is announced as an unknown
                // caller, and any other number is looked up in contacts and the result passed to
                // announceCall.
                if (incomingNumber != null && !incomingNumber.equals("")) {
                    String name = ContactQuery.getContactNameByNumber(incomingNumber);
                    announceCall(name);
                }
                if (incomingNumber == null) {
                    announceCall(null);
                }

            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                AppState.inCall = true;
                pausePlayback();
                // Cleared so that the idle check below does not block resuming after an answered
                // call.
                AppState.stoppedByUser = false;
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                Log.e("测试", "电话挂断");
                AppState.inCall = false;
                // Resumes only when playback is paused, autoResume is off, and neither a user stop
                // nor AppState.suppressAutoResume forbids it. Speech of the selected engine is
                // stopped first; startPlayback then runs 1000 ms later on the looper of the thread
                // that created the Handler, and it still returns early if speech is playing.
                if (!autoResume && MediaUtil.isPaused() && !AppState.stoppedByUser && !AppState.suppressAutoResume) {

                    if (AppState.useNewSpeech) {
                        BaiduSpeechSynthesizer.getInstance().stop();
                    } else {
                        LocalSpeechPlayer.getInstance().stop();
                    }

                    AppState.mediaActive = true;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MediaUtil.startPlayback();
                        }
                    }, 1000);
                }
            }
        }
    };

    /**
     * Scans all external audio, newest first. Keeps items whose displayName contains name (and
     * whose artist contains artist when artist is non-null), whose size passes isValidSong, and
     * which prepare to at least 30000 ms. A file that cannot be opened or prepared is skipped. A
     * null name or a null column value throws, and the scan stops with the items gathered so far.
     */
    public static List<MusicItem> searchSongs(Context context, String name, String artist) {
        List<MusicItem> list = new ArrayList<>();
        Cursor surCursor = null;
        try {
            surCursor = context.getContentResolver().query(MediaStore.Audio.Media
                            .EXTERNAL_CONTENT_URI, new String[]{
                            MediaStore.Audio.Media._ID
                            , MediaStore.Audio.Media.TITLE
                            , MediaStore.Audio.Media.DISPLAY_NAME
                            , MediaStore.Audio.Media.DURATION
                            , MediaStore.Audio.Media.ARTIST
                            , MediaStore.Audio.Media.DATA
                            , MediaStore.Audio.Media.SIZE
                    }, null, null,
                    MediaStore.Audio.Media.DATE_ADDED + " DESC");

            if (surCursor != null && surCursor.getCount() > 0) {
                list = new ArrayList<MusicItem>();
                while (surCursor.moveToNext()) {
                    MusicItem musicItem = new MusicItem();
                    musicItem.id = surCursor.getInt(surCursor
                            .getColumnIndex(MediaStore.Audio.Media._ID));
                    musicItem.title = surCursor.getString(surCursor
                            .getColumnIndex(MediaStore.Audio.Media.TITLE));
                    musicItem.displayName = surCursor
                            .getString(surCursor
                                    .getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    musicItem.duration = surCursor
                            .getInt(surCursor
                                    .getColumnIndex(MediaStore.Audio.Media.DURATION));
                    musicItem.size = surCursor.getLong(surCursor
                            .getColumnIndex(MediaStore.Audio.Media.SIZE));
                    // 匹配歌手前先读出歌手
                    musicItem.artist = surCursor
                            .getString(surCursor
                                    .getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    boolean matches;
                    if (artist == null) {
                        // With artist null only the display name is checked; both checks are
                        // case-sensitive substring tests.
                        matches = musicItem.displayName.contains(name);
                    } else {
                        matches = musicItem.displayName.contains(name) && musicItem.artist.contains(artist);
                    }
                    // isValidSong gets a fixed 100000 ms, which reduces to 1 min 40 s and passes
                    // its duration test, so here size decides: it must exceed 1048576 bytes.
                    if (matches &&
                            isValidSong(100000, musicItem
                                    .size)) {
                        musicItem.path = surCursor.getString(surCursor
                                .getColumnIndex(MediaStore.Audio.Media.DATA));

                        // prepare() is synchronous, so each candidate file is opened and parsed on
                        // the calling thread; the player is released once its duration is read.
                        MediaPlayer probe = new MediaPlayer();
                        try {
                            probe.setDataSource(musicItem.path);
                            probe.prepare();
                            int duration = probe.getDuration();

                            if (duration >= 30000) {
                                list.add(musicItem);
                            }
                        } catch (IOException e) {
                            // 打不开的文件跳过，继续查找后面的歌曲
                        } finally {
                            probe.release();
                        }
                    }
                }
            }

        } catch (Exception e) {
            // 出错时返回已查到的歌曲
        } finally {
            if (surCursor != null) {
                surCursor.close();
            }
        }
        // Empty when the cursor is null or has no rows.
        return list;
    }

    public static void startPhoneListening() {
        listenPhoneState();
    }

    /**
     * On Lollipop and later, the player is rebuilt and, once prepared, sought back to its old
     * position. Older versions only change the stream type of the current player.
     */
    public static void setStreamType(int streamType) {
        // Does nothing when no player exists.
        if (player != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes.Builder builder = new AudioAttributes.Builder();
                builder.setLegacyStreamType(streamType);
                player.setAudioAttributes(builder.build());
                // Position and URL are read before loadMedia, whose release() discards the player
                // and clears currentUrl and resumePosition; that is also why resumePosition is
                // assigned only after loadMedia returns.
                int position = player.getCurrentPosition();
                String url = currentUrl;
                // Clearing currentUrl makes loadMedia rebuild even though the URL is unchanged;
                // loadMedia picks the rebuilt player's stream itself from
                // BluetoothMicManager.isScoOn().
                currentUrl = "";
                loadMedia(url);
                // seekTo is only valid once prepared, so onPrepared restores the position.
                resumePosition = position;
            } else {
                player.setAudioStreamType(streamType);
            }
        }
    }

    /**
     * Stops the speech engine and cancels the recognizer that AppState.useNewSpeech selects, so
     * the announcement does not overlap them. It then hands the message to speakDelayed, which
     * speaks it after 2000 ms. A null callerName gives the unknown-caller message, and both
     * messages say their text twice.
     */
    public static void announceCall(String callerName) {
        if (AppState.useNewSpeech) {
            if (BaiduSpeechSynthesizer.getInstance().isSpeaking()) {
                BaiduSpeechSynthesizer.getInstance().stop();
            }
            if (RecognitionManager.getInstance().isRecognizing()) {
                RecognitionManager.getInstance().cancelRecognition();
            }
            if (callerName != null) {
                speakDelayed(callerName + "给您来电话了," + callerName + "给您来电话了");
            } else {
                speakDelayed("陌生来电,陌生来电");
            }
        } else {
            if (LocalSpeechPlayer.getInstance().isSpeaking()) {
                LocalSpeechPlayer.getInstance().stop();
            }
            if (BaiduRecognizer.getInstance().isListening()) {
                BaiduRecognizer.getInstance().cancel();
            }
            if (callerName != null) {
                speakDelayed(callerName + "给您来电话了," + callerName + "给您来电话了");
            } else {
                speakDelayed("陌生来电,陌生来电");
            }
        }
    }

    /**
     * duration is in milliseconds and is truncated to whole seconds: 30999 ms gives 0 min 30 s and
     * is rejected, while 31000 ms gives 0 min 31 s and passes. Non-positive inputs and sizes of
     * 1048576 bytes or less are also rejected.
     */
    public static boolean isValidSong(int duration, long size) {

        if (duration <= 0 || size <= 0) {
            return false;
        }

        duration /= 1000;
        int minutes = duration / 60;
        int seconds = duration % 60;
        if (minutes % 60 <= 0 && seconds <= 30) {
            return false;
        }
        return !(size <= 1048576);
    }

    /**
     * After this, call state changes reach phoneStateListener.
     */
    public static void listenPhoneState() {
        //监听电话的状态
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Expects an existing, prepared player; unlike startPlayback it neither changes paused nor
     * starts the progress thread.
     */
    public static void seekAndStart(int position){
        player.seekTo(position);
        player.start();
    }

    /**
     * Speaks after 2000 ms on the Timer's background thread, not the caller's thread. The timer is
     * cancelled after speaking.
     */
    public static void speakDelayed(final String text) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (AppState.useNewSpeech) {
                    BaiduSpeechSynthesizer.getInstance().speakWithFlag(text, false);
                } else {
                    LocalSpeechPlayer.getInstance().speakWithFlag(text, false);
                }
                // The timer runs this one task, so its thread ends here.
                timer.cancel();
            }
        }, 2000);
    }

    /**
     * Steps back one item in the active list, wrapping from the first to the last: with three
     * items and currentUrl at index 0, index 2 loads. trackList is used whenever it is non-null,
     * even if currentUrl is not in it, in which case nothing happens; audioList is used only when
     * trackList is null.
     */
    public static void playPrevious() {
        MediaUtil.autoResume=false;
         if (AppState.trackList != null) {
            for (int i = 0; i < AppState.trackList.size(); i++) {
                //如果相等就点击上一首下一首的时候，取出选定位置的音频播放
                if (AppState.trackList.get(i).getUrl().equals(MediaUtil.currentUrl)) {
                    if (i == 0) {
                        Track song = AppState.trackList.get(AppState.trackList.size() - 1);
                        MediaUtil.loadMedia(song.getUrl());
                        // Tracks are announced with an empty second field and a title built as
                        // 【title】artist.
                        EventBus.getDefault().post(new FmPlayEvent(song.getUrl(), "",
                                "【" + song.getTitle() + "】" + song.getArtist(), song.getDuration()));
                    } else {
                        Track song = AppState.trackList.get(i - 1);
                        MediaUtil.loadMedia(song.getUrl());
                        EventBus.getDefault().post(new FmPlayEvent(song.getUrl(), "",
                                "【" + song.getTitle() + "】" + song.getArtist(), song.getDuration()));
                    }
                    // Stops at the first match; loadMedia has already replaced currentUrl.
                    return;
                }
            }
        }
        //播放音频列表的上一首
        else if (AppState.audioList != null) {
            for (int i = 0; i < AppState.audioList.size(); i++) {
                if (AppState.audioList.get(i).getUrl().equals(MediaUtil.currentUrl)) {
                    if (i == 0) {
                        AudioItem fmItem = AppState.audioList.get(AppState.audioList.size() - 1);
                        MediaUtil.loadMedia(fmItem.getUrl());
                        EventBus.getDefault().post(new FmPlayEvent(fmItem.getUrl(), fmItem.getArtist(),
                                fmItem.getTitle(), fmItem.getDuration()));
                    } else {
                        AudioItem fmItem = AppState.audioList.get(i - 1);
                        MediaUtil.loadMedia(fmItem.getUrl());
                        EventBus.getDefault().post(new FmPlayEvent(fmItem.getUrl(), fmItem.getArtist(),
                                fmItem.getTitle(), fmItem.getDuration()));
                    }
                    return;
                }

            }
        }
    }

    /**
     * Returns true at once after starting asynchronous preparation; playback itself begins later
     * in onPrepared. A url equal to currentUrl is ignored and also returns true. false is returned
     * only when setting up the source throws IOException.
     */
    public static boolean loadMedia(String url) {
        if (!currentUrl.equals(url)) {

            Log.e("MediaUtil", "kkkkkkk");
            // release() clears currentUrl and resumePosition, so currentUrl is assigned after it.
            release();
            currentUrl = url;
            player = new MediaPlayer();
            try {
                AppState.stoppedByUser = false;
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, final int extra) {
                        // Marks the error so that the completion callback, which MediaPlayer
                        // issues when this listener returns false, does not advance to the next
                        // track.
                        errorOccurred = true;
                        Log.e("测试", "what:" + what + "extra: " + extra);
                        // A timeout is handled here: a toast is shown, playback stops, and true is
                        // returned so no completion callback follows.
                        if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                            //网络请求超时
                            EventBus.getDefault().post(ToastEvent.configure("播放出错，网络连接超时"));

                            stopPlayback();
                            return true;
                        } else {
                            // For other errors on http URLs, the URL is requested again so that a
                            // non-200 reply or a failed request can be reported and playback
                            // stopped.
                            if (url.contains("http")) {
                                HttpUtils.enqueue(url, new Callback() {
                                    @Override
                                    public void onResponse(Call call, Response response)  {
                                        if(response.code() != 200){

                                            EventBus.getDefault().post(ToastEvent.configure("播放出错，网络文件错误"));
                                            stopPlayback();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        //网络断开
                                        EventBus.getDefault().post(ToastEvent.configure("播放出错，网络文件错误"));
                                        stopPlayback();
                                    }
                                });
                            }

                        }
                        // Returning false lets MediaPlayer call the completion listener, which
                        // errorOccurred then blocks.
                        return false;
                    }
                });
                // Both speech engines are stopped here, whatever AppState.useNewSpeech says.
                if (LocalSpeechPlayer.getInstance().isSpeaking()) {
                    LocalSpeechPlayer.getInstance().stop();
                }
                if (BaiduSpeechSynthesizer.getInstance().isSpeaking()) {
                    BaiduSpeechSynthesizer.getInstance().stop();
                }
                // With Bluetooth SCO on, the voice-call stream is used, otherwise the music
                // stream. Audio attributes must be set before preparation, so this comes before
                // setDataSource and prepareAsync.
                if (BluetoothMicManager.isScoOn()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        AudioAttributes.Builder builder = new AudioAttributes.Builder();
                        builder.setLegacyStreamType(AudioManager.STREAM_VOICE_CALL);
                        player.setAudioAttributes(builder.build());
                    } else {
                        player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        AudioAttributes.Builder builder = new AudioAttributes.Builder();
                        builder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
                        player.setAudioAttributes(builder.build());
                    } else {
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }
                }
                player.setDataSource(url);

                player.prepareAsync();
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // A position saved by setStreamType is applied once and then cleared, so
                        // later preparations start from 0.
                        if (resumePosition > 0) {
                            mp.seekTo(resumePosition);
                            resumePosition = 0;
                        }
                        // If the selected engine is speaking or recognizing, the prepared player
                        // waits with paused set instead of starting.
                        if (AppState.useNewSpeech) {
                            if (BaiduSpeechSynthesizer.getInstance().isSpeaking() || RecognitionManager.getInstance().isRecognizing()) {
                                paused = true;
                            } else {
                                MediaUtil.startPlayback();
                            }
                        } else {
                            if (LocalSpeechPlayer.getInstance().isSpeaking() || BaiduRecognizer.getInstance().isListening()) {
                                Log.e("MediaUtil", "is Speaking");
                                paused = true;
                            } else {
                                Log.e("MediaUtil", "to play");
                                MediaUtil.startPlayback();
                            }
                        }
                    }
                });
                player.setOnCompletionListener(completionListener);
                // Set as soon as setup succeeds, before preparation finishes.
                AppState.mediaActive = true;
            } catch (IOException e) {
                Logger.warn("Wrong music url! url: %s", url);
                // Cleared so a later call with the same URL loads it again.
                currentUrl = "";
                return false;
            }
        }
        return true;
    }

    /**
     * Runs after normal completion and after an error whose listener returned false; only normal
     * completion advances, because errorOccurred gates it. The progress thread is stopped before
     * playNext switches tracks.
     */
    private static MediaPlayer.OnCompletionListener completionListener = new MediaPlayer
            .OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.e("测试", "onCompletion");
            if (!errorOccurred) {
                stopProgressThread();
                playNext();
            }
        }
    };

    /**
     * Mirror of playPrevious that steps forward and wraps from the last item to index 0: with
     * three items and currentUrl at index 2, index 0 loads. The list priority is the same,
     * trackList when non-null and otherwise audioList.
     */
    public static void playNext() {

        MediaUtil.autoResume=false;
        if (AppState.trackList != null) {
            for (int i = 0; i < AppState.trackList.size(); i++) {
                //如果相等就点击上一首下一首的时候，取出选定位置的音频播放
                if (AppState.trackList.get(i).getUrl().equals(MediaUtil.currentUrl)) {
                    if (i >= AppState.trackList.size() - 1) {
                        Track song = AppState.trackList.get(0);
                        MediaUtil.loadMedia(song.getUrl());
                        EventBus.getDefault().post(new FmPlayEvent(song.getUrl(), "",
                                "【" + song.getTitle() + "】" + song.getArtist(), song.getDuration()));
                    } else {
                        Track song = AppState.trackList.get(i + 1);
                        MediaUtil.loadMedia(song.getUrl());
                        EventBus.getDefault().post(new FmPlayEvent(song.getUrl(), "",
                                "【" + song.getTitle() + "】" + song.getArtist(), song.getDuration()));
                    }
                    // This return is needed: loadMedia has set currentUrl to item i + 1, which the
                    // next loop pass would match and advance past again.
                    return;
                }
            }
        }
        //播放音频列表的下一首
        else if (AppState.audioList != null) {
            for (int i = 0; i < AppState.audioList.size(); i++) {
                if (AppState.audioList.get(i).getUrl().equals(MediaUtil.currentUrl)) {
                    if (i >= AppState.audioList.size() - 1) {
                        AudioItem fmItem = AppState.audioList.get(0);
                        MediaUtil.loadMedia(fmItem.getUrl());
                        EventBus.getDefault().post(new FmPlayEvent(fmItem.getUrl(), fmItem.getArtist(),
                                fmItem.getTitle(), fmItem.getDuration()));
                    } else {
                        AudioItem fmItem = AppState.audioList.get(i + 1);

                        Log.e("MediaUtil", "url: " + fmItem.getUrl());

                        MediaUtil.loadMedia(fmItem.getUrl());
                        EventBus.getDefault().post(new FmPlayEvent(fmItem.getUrl(), fmItem.getArtist(),
                                fmItem.getTitle(), fmItem.getDuration()));
                    }
                    return;
                }
            }
        }
    }

    /**
     * False for any URL other than the loaded one, or when no player exists.
     */
    public static boolean isPlayingUrl(String url) {
        if (url.equals(currentUrl) && player != null) {
            return player.isPlaying();
        } else {
            return false;
        }
    }

    /**
     * -1 for a URL other than currentUrl; for the loaded URL the player is queried directly, so
     * one must exist.
     */
    public static int getDuration(String url) {
        if (url.equals(currentUrl)) {
            return player.getDuration();
        } else {
            return -1;
        }
    }

    /**
     * Refuses to start while either speech engine is speaking, whatever AppState.useNewSpeech
     * says. Otherwise it requests audio focus even when no player exists.
     */
    public static void startPlayback() {
        Log.e("测试", "play");
        if (LocalSpeechPlayer.getInstance().isSpeaking() ||
                BaiduSpeechSynthesizer.getInstance().isSpeaking()) {
            Log.e("MediaUtil", "isSpeeching");
            return;
        }
        BluetoothMicManager.requestAudioFocus();
        if(player!=null){
            // Communication mode is set only for SCO, matching the voice-call stream that
            // loadMedia chose in that case.
            if (BluetoothMicManager.isScoOn()) {
                BluetoothMicManager.setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            player.start();
            paused = false;
            errorOccurred = false;
        }


        // Only when the player reports playing after start() is the mic stopped (unless
        // AppState.keepMicOn) and progress reporting started.
        if (player != null && player.isPlaying()) {
            if (!AppState.keepMicOn) {
                BluetoothMicManager.stopMic();
            }
            startProgressThread();
        }

    }


    /**
     * 0 for a URL other than currentUrl; for the loaded URL a player must exist.
     */
    public static int getPosition(String url) {
        if (url.equals(currentUrl) && player.getCurrentPosition() >= 0) {
            return player.getCurrentPosition();
        } else {
            return 0;
        }
    }

    public static boolean isPlayingNow() {
        if (player != null) {
            return player.isPlaying();
        }
        return false;
    }

    public static boolean isPaused() {
        return paused;
    }

    /**
     * Acts only while playing, so a paused or preparing player is left alone. Otherwise the audio
     * mode returns to normal and release() clears the player and currentUrl.
     */
    public static void stopPlayback() {
        if (player != null && isPlayingNow()) {
            BluetoothMicManager.setAudioMode(AudioManager.MODE_NORMAL);
            player.stop();
            stopProgressThread();
            release();
        }
    }

    /**
     * paused is set whenever a player exists, and the progress thread is stopped in every case.
     */
    public static void pausePlayback() {
        Log.e("测试", "pause");
        if (player != null) {
            player.pause();
            paused = true;
            // Only with autoResume set is the audio mode returned to normal on pause.
            if (MediaUtil.autoResume) {
                BluetoothMicManager.setAudioMode(AudioManager.MODE_NORMAL);
            }
        }
        stopProgressThread();
    }

    /**
     * Rewinds to 0 and starts without the speech check or audio-focus request that startPlayback
     * makes, and leaves paused as it was.
     */
    public static void restart() {
        if (player != null) {
            player.seekTo(0);
            player.start();
            if (player.isPlaying()) {
                if (!AppState.keepMicOn) {
                    BluetoothMicManager.stopMic();
                }
                startProgressThread();
            }
        }
    }

    /**
     * Tears down the player, playing or paused, and clears currentUrl. stop() comes before
     * reset() and only where it is allowed: a player still preparing or in error is just reset.
     */
    public static void release() {
        // Progress reporting stops before the player is torn down.
        stopProgressThread();
        if (player != null) {
            if (player.isPlaying() || paused)
                player.stop();
            player.reset();
            player.release();
            AppState.mediaActive = false;
            player = null;
            paused = false;
            currentUrl = "";
            resumePosition = 0;
        }
    }

    private static void startProgressThread() {
        if (progressThread == null) {
            progressThread = new ProgressThread();
            progressThread.start();
        }
    }

    private static void stopProgressThread() {
        if (progressThread != null) {
            progressThread.interrupt();
            progressThread = null;
        }
    }

    /**
     * Posts a ProgressEvent for currentUrl at once and then every 300 ms. It ends only when
     * interrupted; an interrupt that arrives while posting is caught by the next sleep, which then
     * throws at once. One last event is posted on exit, so listeners see the state at the moment
     * of stopping.
     */
    private static class ProgressThread extends Thread {
        @Override
        public void run() {
            Logger.info("Song progress: starting updating");
            while (true) {
                EventBus.getDefault().post(new ProgressEvent(currentUrl));
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    EventBus.getDefault().post(new ProgressEvent(currentUrl));
                    Logger.info("Song progress: stop updating");
                    return;
                }
            }
        }
    }


}
