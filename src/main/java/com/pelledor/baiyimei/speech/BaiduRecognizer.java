/*
 * Wraps one lazily created speech recognizer, set up for cloud dictation with silence detection,
 * and serves as its own RecognizerListener. startListening empties the result buffer and opens a
 * session. Fragments arrive in onResult, are cleaned and appended, and on the last one the text,
 * stripped of punctuation, goes to BackendResponseHandler.handleUserText. Session state is posted
 * on EventBus as SpeechRecognitionEvent: true at start, false on the final result or an error, and
 * false one second after cancel. Cancel and error also go through resumeUserPausing, which may
 * restart media playback. Building the instance also queries contact names and uploads them as a
 * lexicon.
 */
package com.pelledor.baiyimei.speech;

import android.Manifest;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.LexiconListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.util.ContactManager;
import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.audio.Logger;
import com.pelledor.baiyimei.audio.MediaUtil;
import com.pelledor.baiyimei.audio.PermissionUtil;
import com.pelledor.baiyimei.audio.SoundEffect;
import com.pelledor.baiyimei.audio.TextUtil;
import com.pelledor.baiyimei.botbackend.BackendResponseHandler;
import com.pelledor.baiyimei.state.SpeechRecognitionEvent;
import com.pelledor.baiyimei.state.ToastEvent;
import com.pelledor.baiyimei.state.VolumeChangeEvent;
import com.pelledor.baiyimei.storage.Preferences;

import org.greenrobot.eventbus.EventBus;

import java.util.Calendar;

public class BaiduRecognizer implements RecognizerListener{
	/**
	 * Set on the first getInstance call and cleared by destroy, so the next getInstance builds and
	 * configures a new recognizer.
	 */
	private static BaiduRecognizer instance;
	/**
	 * Holds the cleaned fragments of one session only; it is emptied when a session starts and
	 * again after the last result is handed off.
	 */
	private StringBuffer resultBuffer = new StringBuffer();
	private SpeechRecognizer recognizer;

	/**
	 * onReady fires when speech begins; onFinish is called only from onError.
	 */
	public interface RecognizerCallback {
		void onReady();
		void onFinish();
	}
	public interface SpeechActivityListener {
		void onStart();
		void onError();
	}

	private RecognizerCallback listener;
	private SpeechActivityListener activityListener;

	/**
	 * All parameters are set before any session starts, so every startListening uses them; the
	 * contact upload below runs later, in the query callback.
	 */
	private BaiduRecognizer() {
		// 初始化识别无UI识别对象
		recognizer = SpeechRecognizer.createRecognizer(AppState.applicationContext, initListener);
		// 设置引擎类型
		recognizer.setParameter("engine_type", "cloud");
		recognizer.setParameter("asr_ptt", "0");
		// 设置开启带静音数据过滤功能
		recognizer.setParameter("vad_enable", "1");
		// 设置静音开始时间
		recognizer.setParameter("vad_bos", "3000");
		// 设置静音截至时间
		recognizer.setParameter("vad_eos", "1000");
		// 设置识别结果返回编码
		recognizer.setParameter("text_encoding", "utf-8");
		recognizer.setParameter("engine_mode", "msc");
		recognizer.setParameter("result_type", "json");
		recognizer.setParameter("cloud_grammar", null);
		recognizer.setParameter("rdn", "3");

		// 获取手机联系人并上传热词表
		ContactManager mgr = ContactManager.createManager(AppState.applicationContext,contactListener);
		// The names are delivered to contactListener.onContactQueryFinish, which uploads them as
		// the lexicon.
		mgr.asyncQueryAllContactsName();
	}

	public static BaiduRecognizer getInstance() {
		if (instance == null) {
			instance = new BaiduRecognizer();
		}
		return instance;
	}

	/**
	 * In both branches a true MediaUtil.looping leads to an immediate startPlayback, after which
	 * looping is cleared so a later call does not resume again. The first branch also schedules,
	 * unless keepMicOn, a switch to MODE_NORMAL plus a second startPlayback after 2000 ms. new
	 * Handler() binds to the calling thread's Looper, so the caller needs one.
	 */
	private void resumeUserPausing() {
		if (AppState.autoResumeEnabled && MediaUtil.isPaused() && !MediaUtil.autoResume && MediaUtil.looping && !AppState.inCall) {
			Log.e("!userPasuing", "false========");
			if (!AppState.keepMicOn) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						BluetoothMicManager.setAudioMode(AudioManager.MODE_NORMAL);
						MediaUtil.startPlayback();
					}
				}, 2000);
			}
			if(MediaUtil.looping){
				Log.e("!userPasuing", "true==========");
				MediaUtil.startPlayback();
				MediaUtil.looping = false;
			}
		}else {
			if(MediaUtil.looping){
				Log.e("!userPasuing", "true");
				MediaUtil.startPlayback();
				MediaUtil.looping = false;
			}
		}
	}


	private ContactManager.ContactListener contactListener = new ContactManager.ContactListener() {
		@Override
		public void onContactQueryFinish(String contactInfos, boolean changeFlag) {
			// 指定引擎类型
			recognizer.setParameter("engine_type", "cloud");
			recognizer.setParameter("text_encoding", "utf-8");
			// A nonzero return means the upload did not start, and it is only logged; the outcome
			// of a started upload reaches lexiconListener, which ignores it.
			int ret = recognizer.updateLexicon("conteact", contactInfos, lexiconListener);
			if (ret != 0)
				Log.i("info","上传联系人失败");
		}
	};

	/**
	 * Removes only the full-width comma and full stop, so "你好，世界。" becomes "你好世界"; ASCII
	 * punctuation is kept.
	 */
	public String removePunctuation(String text) {
		return text.replaceAll("[，。]", "");
	}

	public void setListener(RecognizerCallback listener) {
		this.listener = listener;
	}

	/**
	 * The permission request does not block or gate the start. An active session returns early, so
	 * a repeated call neither resets the buffer nor posts a second start event.
	 */
	public void startListening() {
		PermissionUtil.requestPermissionIfMissing(Manifest.permission.RECORD_AUDIO);
		if (isListening()) return;
		// Drops fragments left by a session that failed or was cancelled before its last result.
		resultBuffer.delete(0, resultBuffer.length());
		recognizer.startListening(this);
		EventBus.getDefault().post(SpeechRecognitionEvent.configure(true));
		Logger.i("Speech recognition started");
	}

	public void stopListening() {
		if (!isListening()) return;
		recognizer.stopListening();
	}

	public boolean isListening() {
		return recognizer.isListening();
	}

	/**
	 * Releases the SDK object; getInstance afterwards creates a fresh one.
	 */
	public void destroy() {
		recognizer.destroy();
		instance = null;
	}

	/**
	 * Ends the session with no final onResult. The idle event is posted 1000 ms later through a
	 * Handler on the calling thread.
	 */
	public void cancel() {
		if (!isListening()) return;
		recognizer.cancel();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				EventBus.getDefault().post(SpeechRecognitionEvent.configure(false));
			}
		}, 1000);
		resumeUserPausing();
		Logger.i("Speech recognition canceled");
	}

	@Override
	public void onBeginOfSpeech() {
		SoundEffect.INSTANT.playSound();
		if (listener != null) {
			listener.onReady();
		}
		if (activityListener != null) {
			activityListener.onStart();
		}
	}

	@Override
	public void onEndOfSpeech() {
		// Stopping here makes the recognizer finish the session and deliver its results to
		// onResult.
		recognizer.stopListening();
		if (!AppState.keepMicOn) {
            BluetoothMicManager.stopMic();
        }
	}

	@Override
	public void onError(SpeechError error) {
		// For code 11201 a flag and the current day of the year are saved to Preferences, and
		// AppState.xfLicenseMissing is set.
		if (error != null) {
			Log.e("测试", error.getErrorDescription());
			// 11201：授权数量不足
			if (error.getErrorCode() == 11201) {
				Preferences.put("XF_NO_ENOUGH_LICENSE", true);
				AppState.xfLicenseMissing = true;
                Preferences.put("XF_NO_ENOUGH_DAY", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
            }
		}
		if (listener != null) {
			listener.onFinish();
		}
		if (activityListener != null) {
			activityListener.onError();
		}
        resumeUserPausing();
		EventBus.getDefault().post(ToastEvent.configure(error.getErrorDescription()));
		//文本显示处理,回到待命状态
		EventBus.getDefault().post(SpeechRecognitionEvent.configure(false));
	}

	@Override
	public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
	}

	@Override
	public void onResult(RecognizerResult result, boolean isLast) {
		if (!AppState.keepMicOn) {
            BluetoothMicManager.stopMic();
        }
		// Each fragment is appended as it arrives; with result_type json, the text returned by
		// getResultString is JSON before TextUtil.cleanText processes it.
		resultBuffer.append(TextUtil.cleanText(result.getResultString()));
		if (isLast) {
			//状态切换成待命状态
			EventBus.getDefault().post(SpeechRecognitionEvent.configure(false));
			Logger.i("Speech recognition success! raw result: %s", resultBuffer.toString());
			BackendResponseHandler.handleUserText(
					removePunctuation(resultBuffer.toString()));
			// Emptied after the hand-off so the next session starts clean even if startListening
			// were skipped.
			resultBuffer.delete(0, resultBuffer.length());
		}
	}

	@Override
	public void onVolumeChanged(int volume, byte[] bytes) {
		EventBus.getDefault().post(VolumeChangeEvent.configure(volume));
	}

	private InitListener initListener = new InitListener() {
		@Override
		public void onInit(int code) {
		}
	};

	private LexiconListener lexiconListener = new LexiconListener() {
		@Override
		public void onLexiconUpdated(String s, SpeechError speechError) {

		}
	};

}
