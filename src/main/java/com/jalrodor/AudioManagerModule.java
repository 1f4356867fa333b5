/*
 * Exposes a React Native native module that lets JavaScript switch audio input between a Bluetooth
 * SCO headset and the phone microphone. Each call first puts the shared system audio service into
 * communication mode, then branches on the type string and settles the promise by resolving true
 * or rejecting with an error code.
 */
package com.jalrodor;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * 音频管理原生模块
 * 用于处理音频输入源的切换
 */
public class AudioManagerModule extends ReactContextBaseJavaModule {
    private static final String TAG = "AudioManagerModule";
    private AudioManager audioManager;

    public AudioManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // The system audio service is looked up once here and reused by every call.
        this.audioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "AudioManager";
    }

    /**
     * 切换音频输入源
     * @param type "bluetooth" 或 "phone"
     * @param promise Promise回调
     */
    @ReactMethod
    public void switchAudioInput(String type, Promise promise) {
        // Any exception from the audio calls below is caught and turned into a rejection.
        try {
            // 设置音频模式为通信模式
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            // Comparing from the literal means a null type falls through to the invalid-source
            // rejection instead of throwing; matching is case-sensitive, so "Bluetooth" is
            // rejected.
            if ("bluetooth".equals(type)) {
                // 切换到蓝牙耳机
                if (audioManager.isBluetoothScoAvailableOffCall()) {
                    audioManager.startBluetoothSco();
                    audioManager.setBluetoothScoOn(true);
                    audioManager.setSpeakerphoneOn(false);
                    promise.resolve(true);
                } else {
                    // Communication mode set above stays in effect after this rejection.
                    promise.reject("BLUETOOTH_NOT_AVAILABLE", "蓝牙耳机不可用");
                }
            } else if ("phone".equals(type)) {
                // 切换到手机麦克风
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                audioManager.setSpeakerphoneOn(false);
                promise.resolve(true);
            } else {
                promise.reject("INVALID_INPUT_SOURCE", "无效的音频输入源，只支持 'bluetooth' 或 'phone'");
            }
        } catch (Exception e) {
            Log.e(TAG, "切换音频输入源失败", e);
            // The rejection carries only the exception message; the stack trace goes to the log.
            promise.reject("SWITCH_AUDIO_INPUT_ERROR", e.getMessage());
        }
    }
}
