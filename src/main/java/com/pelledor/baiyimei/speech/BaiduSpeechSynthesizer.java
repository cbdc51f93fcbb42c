/*
 * Drives a singleton text-to-speech SpeechSynthesizer and receives its callbacks. Construction
 * starts a background copy of the offline model assets, configures voice and audio, initialises in
 * online mode and loads the English model. Requests enter through speak, which carries a
 * completion callback, or speakWithFlag, which carries an activeWakeup flag. Both first pick the
 * audio stream from the SCO state. The worker methods reject empty text and any request made while
 * recognition runs, handle mute, and split long text by GBK bytes. Each utterance id is built from
 * marker substrings that the listener callbacks test with contains: ID_SEND_EVENT posts
 * SpeechSynthesizationEvent, ID_DISABLE_WAKEUP clears AppState.wakeupEnabled while speaking, and
 * ID_HAS_TODO runs the stored doneCallback when speech finishes.
 */
package com.pelledor.baiyimei.speech;

import android.Manifest;
import android.media.AudioManager;
import android.util.Log;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;
import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.audio.Logger;
import com.pelledor.baiyimei.audio.MediaUtil;
import com.pelledor.baiyimei.audio.PermissionUtil;
import com.pelledor.baiyimei.state.ToastEvent;
import com.pelledor.baiyimei.state.SpeechSynthesizationEvent;
import com.pelledor.baiyimei.storage.AssetCopier;

import org.greenrobot.eventbus.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class BaiduSpeechSynthesizer implements SpeechSynthesizerListener {
    public interface SpeakCallback {
        void onSpeakDone();
    }

	/**
	 * Set true in onSpeechStart and cleared on finish, error, stop and release; stop and release
	 * do nothing while it is false.
	 */
	private boolean speaking;
	private SpeechSynthesizer synthesizer;
	/**
	 * Holds a single slot: each speak request that reaches synthesis overwrites it, and
	 * onSpeechFinish runs and clears it for an ID_HAS_TODO utterance.
	 */
	private SpeakCallback doneCallback;

	private static BaiduSpeechSynthesizer instance;

	/**
	 * The asset copy runs on its own thread and depends on the storage permission; if it is
	 * denied, the copy is only logged and configuration below still proceeds.
	 */
	private BaiduSpeechSynthesizer(boolean isBluetooth) {
		// 在后台线程中将离线语音模型文件复制到本地目录
		new Thread(new Runnable() {
            @Override
            public void run() {
				PermissionUtil.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtil.PermissionCallback() {
					@Override
					public void onGranted() {
						AssetCopier.copyAsset("bd_etts_text.dat", AppState.ttsDataDir, false);
						AssetCopier.copyAsset("bd_etts_speech_female.dat", AppState.ttsDataDir, false);
						AssetCopier.copyAsset("bd_etts_speech_female_en.dat", AppState.ttsDataDir, false);
						AssetCopier.copyAsset("bd_etts_text_en.dat", AppState.ttsDataDir, false);
					}

					@Override
					public void onDenied(int requestCode) {
						Logger.e("WRITE_EXTERNAL_STORAGE denied, unable to copy baidu tts files!");
					}
				});
            }
        }).start();
        synthesizer = SpeechSynthesizer.getInstance();
        synthesizer.setContext(AppState.applicationContext);
        synthesizer.setSpeechSynthesizerListener(this);
        // 请替换为语音开发者平台上注册应用得到的App ID (AppId)
        synthesizer.setAppId("YOUR_APP_ID");
        // 请替换为语音开发者平台注册应用得到的apikey和secretkey
        synthesizer.setApiKey("YOUR_API_KEY", "YOUR_SECRET_KEY");

		// Only the default; speak and speakWithFlag choose the stream again before every request.
		synthesizer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		synthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_RATE, SpeechSynthesizer.AUDIO_BITRATE_OPUS_18K);

		synthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, AppState.mixMode);

		synthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "0");
		synthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, "5");
		synthesizer.setParam(SpeechSynthesizer.PARAM_PITCH, "5");
		synthesizer.setParam(SpeechSynthesizer.PARAM_VOLUME, "5");

		synthesizer.setParam(SpeechSynthesizer.PARAM_VOCODER_OPTIM_LEVEL, "0");

		synthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, AppState.ttsDataDir + "bd_etts_text.dat");
		synthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, AppState.ttsDataDir + "bd_etts_speech_female.dat");

		synthesizer.initTts(TtsMode.ONLINE);
		synthesizer.loadEnglishModel(AppState.ttsDataDir + "bd_etts_text_en.dat", AppState.ttsDataDir + "bd_etts_speech_female_en.dat");
	}

	/**
	 * Passes the headset state, which the constructor receives as isBluetooth.
	 */
	public static BaiduSpeechSynthesizer getInstance() {
		if (instance == null) {
			instance = new BaiduSpeechSynthesizer(BluetoothMicManager.isHeadsetConnected());
		}
		return instance;
	}

	/**
	 * destroy already nulls instance; the explicit null keeps the order clear before the
	 * replacement is built.
	 */
	public static void recreate(boolean isBluetooth) {
		if (instance != null) {
			instance.destroy();
			instance = null;
		}
		instance = new BaiduSpeechSynthesizer(isBluetooth);
	}

	/**
	 * Returns silently while recognition is active. When muted, nothing is synthesized and func
	 * runs at once, so callers still get their completion.
	 */
	private void synthesizeWithCallback(String text, SpeakCallback func) {
		if (text == null || text.equals("")) {
			EventBus.getDefault().post(ToastEvent.configure("语音合成出错：合成内容不能为空"));
			return;
		}

		if (RecognitionManager.getInstance().isRecognizing()) {
			Logger.e("SpeechRecognizer is listening, speech canceled. text: %s", text);
			return;
		}

		if (AppState.muted) {
			doneCallback = func;
			doneCallback.onSpeakDone();
			return;
		}

		// Text is split by GBK byte length into pieces of at most 1024 bytes, each ending before a
		// two-byte character that would cross the limit. For 2500 bytes of one-byte characters,
		// sentenceCount is 2, giving chunks [0,1024), [1024,2048) and a last chunk [2048,2500), so 3
		// pieces in all; the last is never empty, and one still over 1024 bytes is split again.
		try {
			byte[] gbkTextByte = text.getBytes("GBK");
			if (gbkTextByte.length > 1024) {
				// Each of these pieces begins with at least 1024 bytes still ahead of it, because
				// pieceStart stays at or below i*1024 and the array is longer than
				// sentenceCount*1024. This lets pieceEnd read up to start+1024 without passing the
				// end.
				int sentenceCount = ((gbkTextByte.length - 1) / 1024);
				byte[][] pieces = new byte[sentenceCount][];
				int pieceStart = 0;
				for (int i = 0; i < sentenceCount; ++i) {
					pieces[i] = Arrays.copyOfRange(gbkTextByte, pieceStart, pieceEnd(gbkTextByte, pieceStart));
					pieceStart += pieces[i].length;
				}
				byte[] lastPiece = Arrays.copyOfRange(gbkTextByte, pieceStart, gbkTextByte.length);
				for (byte[] piece : pieces) {
					speakWithFlag(new String(piece, "GBK"), false);
				}
				// Only the last piece goes through speak, so the completion callback and
				// ID_HAS_TODO attach to it alone; the earlier pieces are queued with no markers.
				speak(new String(lastPiece, "GBK"), func);
				// More than 1024 GBK bytes means at least 513 characters, because each char takes
				// at most two bytes, so substring(0, 51) stays in range.
				Logger.w("语音合成文本过长，自动分割为%s个子串朗读！ original text: %s...", sentenceCount + 1, text.substring(0, 51));
			} else {
				doneCallback = func;
				// ID_HAS_TODO is always present so onSpeechFinish runs doneCallback; markers are
				// joined with no separator because they are found with contains.
				String sendId = "ID_HAS_TODO";
				if (text.contains("你好太低") || text.contains("泰迪宝贝") || text.contains("停止") || text.contains("醒醒太低")) {
					sendId += "ID_DISABLE_WAKEUP";
				}
				// A negative return is only logged and shown as a toast; doneCallback stays set
				// until a later ID_HAS_TODO finish or overwrite.
				int result = synthesizer.speak(text, sendId);
				if (result < 0) {
					Logger.e("语音合成出错：errorCode=%s", result);
					EventBus.getDefault().post(ToastEvent.configure("语音合成出错：errorCode=" + result));
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Logger.e("语音合成出错：系统不支持GBK编码！！！");
			EventBus.getDefault().post(ToastEvent.configure("语音合成出错：系统不支持GBK编码！！！"));
		}
	}

	/**
	 * End of the piece from start: 1024 bytes on, or one byte less where a two-byte GBK character
	 * (lead byte 0x81 to 0xFE) would be cut in two.
	 */
	private static int pieceEnd(byte[] gbk, int start) {
		// Example: with bytes 0 to 1022 single-byte and a lead byte at 1023, end moves from 1023
		// to 1025, which is past 1024, so 1023 is returned and the two-byte character starts the
		// next piece.
		int end = start;
		while (end < start + 1024) {
			end += (gbk[end] & 0xFF) > 0x80 ? 2 : 1;
		}
		return end > start + 1024 ? end - 2 : end;
	}

	/**
	 * Same checks and splitting as synthesizeWithCallback, but muting may resume paused media
	 * instead of signalling completion, and activeWakeup is carried only to the last piece.
	 */
	private void synthesizeText(String text, boolean activeWakeup) {
		if (text == null || text.equals("")) {
			EventBus.getDefault().post(ToastEvent.configure("语音合成出错：合成内容不能为空"));
			return;
		}

		if (RecognitionManager.getInstance().isRecognizing()) {
			Logger.e("SpeechRecognizer is listening, speech canceled. text: %s", text);
			return;
		}

		if (AppState.muted) {
			if (AppState.autoResumeEnabled && MediaUtil.isPaused() && !MediaUtil.autoResume && !AppState.inCall) {
				MediaUtil.startPlayback();
			}
			return;
		}

		try {
			byte[] gbkTextByte = text.getBytes("GBK");
			if (gbkTextByte.length > 1024) {
				int sentenceCount = ((gbkTextByte.length - 1) / 1024);
				byte[][] pieces = new byte[sentenceCount][];
				int pieceStart = 0;
				for (int i = 0; i < sentenceCount; ++i) {
					pieces[i] = Arrays.copyOfRange(gbkTextByte, pieceStart, pieceEnd(gbkTextByte, pieceStart));
					pieceStart += pieces[i].length;
				}
				byte[] lastPiece = Arrays.copyOfRange(gbkTextByte, pieceStart, gbkTextByte.length);
				for (byte[] piece : pieces) {
					speakWithFlag(new String(piece, "GBK"), false);
				}
				speakWithFlag(new String(lastPiece, "GBK"), activeWakeup);
				Logger.w("语音合成文本过长，自动分割为%s个子串朗读！ original text: %s...", sentenceCount + 1, text.substring(0, 51));
			} else {
				// With activeWakeup false and no matching phrase the id is empty, so
				// onSpeechFinish takes no marker branch and only resets the flags and the mic.
				String sendId = "";
				if (activeWakeup) {
					sendId += "ID_SEND_EVENT";
				}
				if (text.contains("太低太低") || text.contains("泰迪泰迪") || text.contains("停止") || text.contains("醒醒太低")) {
					sendId += "ID_DISABLE_WAKEUP";
				}
				Log.e("-------", "调用百度语音合成");
				int result = synthesizer.speak(text, sendId);
				if (result < 0) {
					Logger.e("语音合成出错：errorCode=%s", result);
					EventBus.getDefault().post(ToastEvent.configure("语音合成出错：errorCode=" + result));
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Logger.e("语音合成出错：系统不支持GBK编码！！！");
			EventBus.getDefault().post(ToastEvent.configure("语音合成出错：系统不支持GBK编码！！！"));
		}
	}

	/**
	 * With SCO on, the voice-call stream routes speech to the Bluetooth headset; the stream is set
	 * on the shared synthesizer before each request.
	 */
	public void speak(String text, SpeakCallback doneCallback) {
		if(BluetoothMicManager.isScoOn()){
			synthesizer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		}else{
			synthesizer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		synthesizeWithCallback(text, doneCallback);
	}

	public void speakWithFlag(String text, boolean activeWakeup) {
		if(BluetoothMicManager.isScoOn()){
			synthesizer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		}else{
			synthesizer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		synthesizeText(text, activeWakeup);
	}

	public void release() {
		if (!speaking) return;
		synthesizer.release();
        speaking = false;
		AppState.wakeupEnabled = true;
		if (AppState.autoResumeEnabled && MediaUtil.isPaused() && !MediaUtil.autoResume && !AppState.inCall && !AppState.suppressAutoResume) {
			MediaUtil.startPlayback();
		}
	}

	public void stop() {
		if (!speaking) return;
		synthesizer.stop();
        speaking = false;
		AppState.wakeupEnabled = true;
		if (AppState.autoResumeEnabled && MediaUtil.isPaused() && !MediaUtil.autoResume && !AppState.inCall && !AppState.suppressAutoResume) {
			MediaUtil.startPlayback();
		}
	}

	public boolean isSpeaking(){
		return speaking;
	}

	/**
	 * Runs even when nothing is speaking, and clears instance so getInstance builds a new
	 * synthesizer.
	 */
	public void destroy() {
		AppState.wakeupEnabled = true;
		synthesizer.freeCustomResource();
		synthesizer.release();
		instance = null;
	}

    @Override
    public void onError(String utteranceId, SpeechError speechError) {
		speaking = false;
		AppState.wakeupEnabled = true;
		// Closes the event opened in onSpeechStart for ID_SEND_EVENT utterances, so listeners do
		// not stay in the speaking state after a failure.
		if (utteranceId.contains("ID_SEND_EVENT")) {
			EventBus.getDefault().post(SpeechSynthesizationEvent.configure(false));
		}
		if (AppState.autoResumeEnabled && MediaUtil.isPaused() && !MediaUtil.autoResume && !AppState.inCall && !AppState.suppressAutoResume) {
			MediaUtil.startPlayback();
		}
        EventBus.getDefault().post(ToastEvent.configure("语音合成出错：" + speechError.description));
        Logger.e("语音合成出错：%s  errorCode=%s  utteranceId=%s",
                speechError.description, speechError.code, utteranceId);
    }

    @Override
    public void onSpeechFinish(String utteranceId) {
		try {
			// Blocks the callback thread for one second before the flags are cleared and any
			// callback runs; wakeup stays disabled for that time.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		speaking = false;
		AppState.wakeupEnabled = true;
		if (utteranceId.contains("ID_SEND_EVENT")) {
			EventBus.getDefault().post(SpeechSynthesizationEvent.configure(false));
			if (AppState.autoResumeEnabled && MediaUtil.isPaused() && !MediaUtil.autoResume && !AppState.inCall && !AppState.suppressAutoResume) {
				MediaUtil.startPlayback();
			}
		} else if (utteranceId.contains("ID_HAS_TODO")) {
			if (doneCallback != null) {
				doneCallback.onSpeakDone();
				doneCallback = null;
				if (AppState.autoResumeEnabled && MediaUtil.isPaused() && !MediaUtil.autoResume && !AppState.inCall && !AppState.suppressAutoResume) {
					MediaUtil.startPlayback();
				}
			} else {
				Logger.e("No OnSpeechFinish!");
			}
		}
		if (!AppState.keepMicOn) {
			BluetoothMicManager.stopMic();
		}
	}

    @Override
    public void onSynthesizeStart(String utteranceId) {

    }

    @Override
    public void onSynthesizeDataArrived(String utteranceId, byte[] audioData, int progress) {

    }

    @Override
    public void onSynthesizeFinish(String utteranceId) {

    }

    @Override
    public void onSpeechStart(String utteranceId) {
		speaking = true;
		if (utteranceId.contains("ID_SEND_EVENT")) {
			EventBus.getDefault().post(SpeechSynthesizationEvent.configure(true));
		}
		// Wakeup is turned off only while an utterance carrying this marker plays; every finish,
		// error, stop, release and destroy turns it back on.
		if (utteranceId.contains("ID_DISABLE_WAKEUP")) {
			AppState.wakeupEnabled = false;
		}
    }

	@Override
	public void onSpeechProgressChanged(String utteranceId, int progress) {

	}
}
