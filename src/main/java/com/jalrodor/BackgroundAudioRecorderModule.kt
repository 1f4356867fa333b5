/*
 * Bridges JavaScript recording calls to AudioRecordingForegroundService by turning each call into
 * an Intent whose action names the command: START_RECORDING, PAUSE_RECORDING, RESUME_RECORDING or
 * STOP_RECORDING. The two start paths read optional keys from a ReadableMap and pass every numeric
 * setting through the coerce helpers, so the service gets a value from a fixed set or range. They
 * then start the service in the foreground. Pause, resume and stop send their action through
 * startService to the same service class, so they act on whatever the earlier start intent set up.
 * Each promise settles once the intent is dispatched, without hearing back from the service.
 */
package com.jalrodor

import android.content.Intent
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class BackgroundAudioRecorderModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Set by addRecordBackListener and cleared by removeRecordBackListener.
     */
    private var progressEventsEnabled: Boolean = false

    companion object {
        private const val TAG = "BackgroundAudioRecorder"
        /**
         * Extra key for the metering flag, shared by both start paths, while the other extra keys
         * are written inline as literals.
         */
        private const val EXTRA_METERING_ENABLED = "EXTRA_METERING_ENABLED"
    }

    // 参数校验与默认值
    private fun coerceSampleRate(sampleRate: Int?): Int {
        // Null or any value outside this list falls back to 44100, not to the nearest entry; e.g.
        // 8000 becomes 44100.
        val supported = listOf(44100, 48000, 32000, 22050, 16000)
        return sampleRate?.takeIf { it in supported } ?: 44100
    }

    private fun coerceBitRate(bitRate: Int?): Int {
        // A missing bit rate defaults to 128000 and is then clamped: 500000 becomes 320000, 16000
        // becomes 32000, and 128000 passes unchanged.
        val v = bitRate ?: 128000
        return v.coerceIn(32000, 320000)
    }

    private fun coerceChannels(channels: Int?): Int {
        // Only mono or stereo pass; null, 0 or 6 all become 1.
        return if (channels == 2 || channels == 1) channels else 1
    }

    /**
     * Every other value, including 0 (DEFAULT), 5 (CAMCORDER) and 6 (VOICE_RECOGNITION) from
     * AudioSourceAndroidType, is replaced by 1, so JavaScript cannot select those sources.
     */
    private fun coerceAudioSource(src: Int?): Int {
        // 仅允许常用合法值，避免无效配置
        return when (src) {
            1, 7 -> src // MIC / VOICE_COMMUNICATION
            else -> 1  // 默认 MIC（禁止 VOICE_CALL/VOICE_DOWNLINK/VOICE_UPLINK 等不可用源）
        }
    }

    private fun coerceEncoder(enc: Int?): Int {
        // MediaRecorder/AudioRecord 使用相同常量
        return when (enc) {
            // Values 1 to 5 pass unchanged; null, 0 or 6 become 3.
            1, 2, 3, 4, 5 -> enc else -> 3 // 3 = AAC（默认）
        }
    }

    private fun coerceOutputFormat(fmt: Int?): Int {
        // 1 = THREE_GPP, 2 = MPEG_4
        return when (fmt) {
            // Null, or any value other than 1 and 2, selects 2.
            1, 2 -> fmt else -> 2
        }
    }

    /**
     * JavaScript looks the module up by this name, so changing it breaks every caller.
     */
    override fun getName(): String {
        return "BackgroundAudioRecorder"
    }

    override fun initialize() {
        super.initialize()
    }

    override fun invalidate() {
        super.invalidate()
    }

    @ReactMethod
    fun addListener(eventName: String) {
        // Only logs; no listener count is stored, so this module does not track how many
        // JavaScript subscribers exist.
        Log.d(TAG, "addListener called for event: $eventName")
        // 本方法仅作为桥接层所需的最小实现
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        Log.d(TAG, "removeListeners called, count=$count")
        // 同 addListener，记录日志即可
    }

    /**
     * 开始录音
     * @param options 录音配置选项
     * @param promise 返回录音状态
     */
    @ReactMethod
    fun startRecording(options: ReadableMap, promise: Promise) {
        // 直接启动前台录音服务（AudioRecord 推流）
        try {
            // startRecordingService settles the promise itself on both success and failure, so
            // this catch runs only for an exception that escapes that method's own catch block.
            startRecordingService(options, promise)
        } catch (e: Exception) {
            Log.e(TAG, "Error starting recording", e)
            promise.reject("START_RECORDING_ERROR", e.message)
        }
    }
    
    /**
     * 启动录音服务
     * @param options 录音配置选项
     * @param promise 返回录音状态
     */
    private fun startRecordingService(options: ReadableMap, promise: Promise) {
        try {
            // Both start entry points send the same START_RECORDING action with the same extra
            // keys.
            val intent = Intent(this.reactContext, AudioRecordingForegroundService::class.java)
            intent.action = "START_RECORDING"
            
            // 添加录音配置参数
            if (options.hasKey("filePath")) {
                // Without the key, no file_path extra is added at all.
                val filePath = options.getString("filePath")
                intent.putExtra("file_path", filePath)
            }

            // Each setting is null when its key is absent; a present key holding a non-number
            // makes getInt throw, which ends in a SERVICE_START_ERROR rejection.
            val audioSource = if (options.hasKey("AudioSourceAndroid")) options.getInt("AudioSourceAndroid") else null

            val audioSamplingRate = if (options.hasKey("AudioSamplingRate")) options.getInt("AudioSamplingRate") else null

            val audioEncodingBitRate = if (options.hasKey("AudioEncodingBitRate")) options.getInt("AudioEncodingBitRate") else null

            val audioChannels = if (options.hasKey("AudioChannels")) options.getInt("AudioChannels") else null

            val audioEncoder = if (options.hasKey("AudioEncoderAndroid")) options.getInt("AudioEncoderAndroid") else null

            val outputFormat = if (options.hasKey("OutputFormatAndroid")) options.getInt("OutputFormatAndroid") else null

            // 应用默认值与校正
            val finalAudioSource = coerceAudioSource(audioSource)
            // Example: for {AudioSamplingRate: 8000, AudioEncodingBitRate: 500000, AudioChannels:
            // 2} the results are rate 44100, bit rate 320000, channels 2, source 1, encoder 3 and
            // format 2.
            val finalSampleRate = coerceSampleRate(audioSamplingRate)
            val finalBitRate = coerceBitRate(audioEncodingBitRate)
            val finalChannels = coerceChannels(audioChannels)
            val finalEncoder = coerceEncoder(audioEncoder)
            val finalOutputFmt = coerceOutputFormat(outputFormat)

            // All six numeric extras are written after coercion, so each key carries a value even
            // when JavaScript left it out.
            intent.putExtra("audio_source", finalAudioSource)
            intent.putExtra("audio_sampling_rate", finalSampleRate)
            intent.putExtra("audio_encoding_bit_rate", finalBitRate)
            intent.putExtra("audio_channels", finalChannels)
            intent.putExtra("audio_encoder", finalEncoder)
            intent.putExtra("output_format", finalOutputFmt)

            // 声级监测配置
            if (options.hasKey("meteringEnabled")) {
                // Metering and realtime flags are set here only when JavaScript passed them;
                // startRecorder always writes both.
                intent.putExtra(EXTRA_METERING_ENABLED, options.getBoolean("meteringEnabled"))
            }
            
            // 实时流配置参数
            if (options.hasKey("enableRealtimeStream")) {
                intent.putExtra("enable_realtime_stream", options.getBoolean("enableRealtimeStream"))
            }
            // 推流默认需要 base64 数据
            intent.putExtra("include_base64", true)
            
            // Not coerced, so the interval reaches the service exactly as JavaScript sent it.
            if (options.hasKey("RealtimePacketIntervalMs")) {
                intent.putExtra("realtime_packet_interval_ms", options.getInt("RealtimePacketIntervalMs"))
            }

            // 音频输出路由配置
            if (options.hasKey("AudioRoute")) {
                // The route string is forwarded unchanged.
                intent.putExtra("audio_route", options.getString("AudioRoute"))
            }
            
            // 统一使用前台服务启动录音
            this.reactContext.startForegroundService(intent)
            
            // startForegroundService returning means only that the intent was dispatched, so
            // success here does not confirm that recording began.
            val result = Arguments.createMap()
            result.putBoolean("success", true)
            result.putString("message", "Recording service started with AudioRecord")
            promise.resolve(result)
            
            Log.d(TAG, "Recording service started successfully with new parameters")
        } catch (e: Exception) {
            // Catches type errors from the ReadableMap getters as well as failures thrown by
            // startForegroundService.
            Log.e(TAG, "Error starting recording service", e)
            promise.reject("SERVICE_START_ERROR", e.message)
        }
    }

    // Compatibility: startRecorder with RN AudioSet
    @ReactMethod
    fun startRecorder(uri: String?, audioSets: ReadableMap?, meteringEnabled: Boolean, enableRealtimeStream: Boolean, promise: Promise) {
        // Same intent as startRecordingService, but the path and both flags come as separate
        // arguments and audioSets may be null. Each key read checks for null first, so a null map
        // gives all defaults.
        try {
            val intent = Intent(this.reactContext, AudioRecordingForegroundService::class.java)
            intent.action = "START_RECORDING"

            // A null or empty uri adds no file_path extra.
            if (!uri.isNullOrEmpty()) {
                intent.putExtra("file_path", uri)
            }

            val audioSource = if (audioSets != null && audioSets.hasKey("AudioSourceAndroid")) audioSets.getInt("AudioSourceAndroid") else null
            val audioSamplingRate = if (audioSets != null && audioSets.hasKey("AudioSamplingRate")) audioSets.getInt("AudioSamplingRate") else null
            val audioEncodingBitRate = if (audioSets != null && audioSets.hasKey("AudioEncodingBitRate")) audioSets.getInt("AudioEncodingBitRate") else null
            val audioChannels = if (audioSets != null && audioSets.hasKey("AudioChannels")) audioSets.getInt("AudioChannels") else null
            val audioEncoder = if (audioSets != null && audioSets.hasKey("AudioEncoderAndroid")) audioSets.getInt("AudioEncoderAndroid") else null
            val outputFormat = if (audioSets != null && audioSets.hasKey("OutputFormatAndroid")) audioSets.getInt("OutputFormatAndroid") else null

            val finalAudioSource = coerceAudioSource(audioSource)
            val finalSampleRate = coerceSampleRate(audioSamplingRate)
            val finalBitRate = coerceBitRate(audioEncodingBitRate)
            val finalChannels = coerceChannels(audioChannels)
            val finalEncoder = coerceEncoder(audioEncoder)
            val finalOutputFmt = coerceOutputFormat(outputFormat)

            intent.putExtra("audio_source", finalAudioSource)
            intent.putExtra("audio_sampling_rate", finalSampleRate)
            intent.putExtra("audio_encoding_bit_rate", finalBitRate)
            intent.putExtra("audio_channels", finalChannels)
            intent.putExtra("audio_encoder", finalEncoder)
            intent.putExtra("output_format", finalOutputFmt)

            // Always written, so false is sent explicitly for both flags instead of leaving them
            // unset.
            intent.putExtra(EXTRA_METERING_ENABLED, meteringEnabled)
            intent.putExtra("enable_realtime_stream", enableRealtimeStream)
            // 推流默认需要 base64 数据
            intent.putExtra("include_base64", true)
            if (audioSets != null && audioSets.hasKey("RealtimePacketIntervalMs")) {
                intent.putExtra("realtime_packet_interval_ms", audioSets.getInt("RealtimePacketIntervalMs"))
            }

            // 添加调试日志
            Log.d(TAG, "传递参数: enableRealtimeStream=$enableRealtimeStream, meteringEnabled=$meteringEnabled")

            // Route support via AudioSet.AudioRoute
            if (audioSets != null && audioSets.hasKey("AudioRoute")) {
                intent.putExtra("audio_route", audioSets.getString("AudioRoute"))
            }

            // 启动前台服务开始录音
            this.reactContext.startForegroundService(intent)

            // Resolves with the caller's uri, or an empty string when it was null, not with any
            // path the service chooses.
            promise.resolve(uri ?: "")
        } catch (e: Exception) {
            Log.e(TAG, "startRecorder failed", e)
            promise.reject("START_RECORDER_ERROR", e.message)
        }
    }

    /**
     * Resolves "paused" as soon as the intent is sent, without checking that a recording is
     * running; an exception from startService becomes a rejection.
     */
    @ReactMethod
    fun pauseRecorder(promise: Promise) {
        try {
            val intent = Intent(this.reactContext, AudioRecordingForegroundService::class.java)
            intent.action = "PAUSE_RECORDING"
            this.reactContext.startService(intent)
            promise.resolve("paused")
        } catch (e: Exception) {
            promise.reject("PAUSE_RECORDER_ERROR", e.message)
        }
    }

    @ReactMethod
    fun resumeRecorder(promise: Promise) {
        // Same pattern as pauseRecorder, using RESUME_RECORDING.
        try {
            val intent = Intent(this.reactContext, AudioRecordingForegroundService::class.java)
            intent.action = "RESUME_RECORDING"
            this.reactContext.startService(intent)
            promise.resolve("resumed")
        } catch (e: Exception) {
            promise.reject("RESUME_RECORDER_ERROR", e.message)
        }
    }

    @ReactMethod
    fun stopRecorder(promise: Promise) {
        // Same pattern as pauseRecorder, using STOP_RECORDING.
        try {
            val intent = Intent(this.reactContext, AudioRecordingForegroundService::class.java)
            intent.action = "STOP_RECORDING"
            this.reactContext.startService(intent)
            promise.resolve("stopped")
        } catch (e: Exception) {
            promise.reject("STOP_RECORDER_ERROR", e.message)
        }
    }

    // Compatibility stubs for progress listeners
    @ReactMethod
    fun addRecordBackListener() {
        progressEventsEnabled = true
    }

    @ReactMethod
    fun removeRecordBackListener() {
        progressEventsEnabled = false
    }

    // 获取实时音频数据
    @ReactMethod
    fun getRealtimeAudioData(promise: Promise) {
        // Resolves a fixed message string; no audio data passes through this method.
        try {
            // 由于无法直接访问服务实例，返回提示信息
            promise.resolve("Realtime audio data access requires service instance reference")
        } catch (e: Exception) {
            promise.reject("GET_AUDIO_DATA_ERROR", e.message)
        }
    }
    
    // 检查实时流状态
    @ReactMethod
    fun isRealtimeStreamEnabled(promise: Promise) {
        // Resolves false whatever enable_realtime_stream was sent at start.
        try {
            // 由于无法直接访问服务实例，默认返回false
            promise.resolve(false)
        } catch (e: Exception) {
            promise.reject("CHECK_STREAM_STATUS_ERROR", e.message)
        }
    }

    /**
     * 停止录音
     * @param promise 返回录音完成状态
     */
    @ReactMethod
    fun stopRecording(promise: Promise) {
        // Sends the same STOP_RECORDING action as stopRecorder; only the resolved value differs, a
        // map with success and message instead of the string "stopped".
        try {
            // 停止录音服务
            val intent = Intent(this.reactContext, AudioRecordingForegroundService::class.java)
            intent.action = "STOP_RECORDING"
            this.reactContext.startService(intent)
            
            val result = Arguments.createMap()
            result.putBoolean("success", true)
            result.putString("message", "Recording service stopped")
            promise.resolve(result)
            
            Log.d(TAG, "Recording service stopped")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping recording", e)
            promise.reject("STOP_RECORDING_ERROR", e.message)
        }
    }

    /**
     * 暂停录音
     * @param promise 返回暂停状态
     */
    @ReactMethod
    fun pauseRecording(promise: Promise) {
        // Map-returning counterpart of pauseRecorder, sending the same PAUSE_RECORDING action.
        try {
            val intent = Intent(this.reactContext, AudioRecordingForegroundService::class.java)
            intent.action = "PAUSE_RECORDING"
            this.reactContext.startService(intent)
            
            val result = Arguments.createMap()
            result.putBoolean("success", true)
            result.putString("message", "Recording paused")
            promise.resolve(result)
            
            Log.d(TAG, "Recording paused")
        } catch (e: Exception) {
            Log.e(TAG, "Error pausing recording", e)
            promise.reject("PAUSE_RECORDING_ERROR", e.message)
        }
    }

    /**
     * 恢复录音
     * @param promise 返回恢复状态
     */
    @ReactMethod
    fun resumeRecording(promise: Promise) {
        // Map-returning counterpart of resumeRecorder, sending the same RESUME_RECORDING action.
        try {
            val intent = Intent(this.reactContext, AudioRecordingForegroundService::class.java)
            intent.action = "RESUME_RECORDING"
            this.reactContext.startService(intent)
            
            val result = Arguments.createMap()
            result.putBoolean("success", true)
            result.putString("message", "Recording resumed")
            promise.resolve(result)
            
            Log.d(TAG, "Recording resumed")
        } catch (e: Exception) {
            Log.e(TAG, "Error resuming recording", e)
            promise.reject("RESUME_RECORDING_ERROR", e.message)
        }
    }

}
