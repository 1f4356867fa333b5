/*
 * Exposes the Doubao speech session to React Native under the name "DoubaoASRModule". The
 * constructor hands the React context to DoubaoAsrManager so that manager events can be emitted.
 * Each bridge method reads its JavaScript arguments, delegates to the manager, and settles the
 * promise. startSession also turns the JavaScript config map into a DoubaoAsrConfig, filling a
 * fallback for every missing key.
 */
package com.jalrodor.asr

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

internal const val MODULE_NAME = "DoubaoASRModule"

class DoubaoAsrModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Each new module instance overwrites the manager's context, so events go to the most recently
     * constructed instance's React context.
     */
    init {
        DoubaoAsrManager.initialize(reactContext)
    }

    override fun getName(): String = MODULE_NAME

    @ReactMethod
    fun startSession(config: ReadableMap, promise: Promise) {
        try {
            val appKey = config.getString("appKey")
            // A null or empty appKey rejects with INVALID_CONFIG before the manager is called, so
            // any running session is kept.
            if (appKey.isNullOrEmpty()) {
                promise.reject("INVALID_CONFIG", "appKey is required")
                return
            }

            // "model" takes priority over "modelName", and "bigmodel" is used when neither key is
            // present.
            val modelName = config.getString("model")
                ?: config.getString("modelName")
                ?: "bigmodel"
            val sampleRate = if (config.hasKey("sampleRate")) config.getInt("sampleRate") else 16000
            val format = config.getString("format") ?: "pcm"
            val resourceId = config.getString("resourceId") ?: "volc.bigasr.sauc.duration"
            val url =
                config.getString("url") ?: "wss://openspeech.bytedance.com/api/v3/sauc/bigmodel_async"
            val enableItn = if (config.hasKey("enableItn")) config.getBoolean("enableItn") else true
            val enablePunc = if (config.hasKey("enablePunc")) config.getBoolean("enablePunc") else true
            // A missing key yields true for enableDdc, showUtterances and enableNonStream here,
            // just as for enableItn and enablePunc.
            val enableDdc = if (config.hasKey("enableDdc")) config.getBoolean("enableDdc") else true
            val showUtterances = if (config.hasKey("showUtterances")) config.getBoolean("showUtterances") else true
            val enableNonStream = if (config.hasKey("enableNonStream")) config.getBoolean("enableNonStream") else true

            val asrConfig = DoubaoAsrConfig(
                appKey = appKey,
                modelName = modelName,
                sampleRate = sampleRate,
                format = format,
                resourceId = resourceId,
                url = url,
                enableItn = enableItn,
                enablePunc = enablePunc,
                enableDdc = enableDdc,
                showUtterances = showUtterances,
                enableNonStream = enableNonStream
            )

            Log.d(TAG, "startSession config=$asrConfig")
            // The success result only means the manager call returned without throwing. Server
            // readiness arrives later as the separate onStarted event.
            DoubaoAsrManager.startSession(asrConfig)

            val resultMap = Arguments.createMap()
            resultMap.putBoolean("success", true)
            promise.resolve(resultMap)
        } catch (t: Throwable) {
            Log.e(TAG, "startSession error", t)
            promise.reject("START_ERROR", t.message)
        }
    }

    @ReactMethod
    fun stopSession(promise: Promise) {
        try {
            Log.d(TAG, "stopSession")
            // force = false makes the manager call finishStream before close.
            DoubaoAsrManager.stopSession(force = false)
            promise.resolve(true)
        } catch (t: Throwable) {
            Log.e(TAG, "stopSession error", t)
            promise.reject("STOP_ERROR", t.message)
        }
    }

    @ReactMethod
    fun forceStop(promise: Promise) {
        try {
            Log.d(TAG, "forceStop")
            // Skips finishStream and closes the client directly, and both paths reject with the
            // same STOP_ERROR code.
            DoubaoAsrManager.stopSession(force = true)
            promise.resolve(true)
        } catch (t: Throwable) {
            promise.reject("STOP_ERROR", t.message)
        }
    }

    @ReactMethod
    fun isActive(promise: Promise) {
        // Reads only the manager's flag, so this is false between connecting and the server's
        // onStarted event.
        val active = DoubaoAsrManager.isActive()
        Log.d(TAG, "isActive -> $active")
        promise.resolve(active)
    }

    @ReactMethod
    fun addListener(eventName: String) {
        // No-op, kept for the JS event emitter API.
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // No-op, kept for the JS event emitter API.
    }
}
