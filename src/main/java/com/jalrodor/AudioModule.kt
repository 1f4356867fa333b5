/*
 * Exposes Android audio routing and microphone capture to React Native through AudioManager and
 * AudioRecord. The routing methods flip AudioManager flags and modes to move between Bluetooth SCO
 * and the speaker, and report the current route through promises. Capture shares two fields with a
 * loop on a single background thread: `recorder` and the volatile `isRecording` flag.
 * `startRecording` builds and starts the recorder, sets the flag and only then submits the loop.
 * `stopRecording` and `invalidate` clear the flag before stopping and releasing the recorder.
 */
package com.jalrodor

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.Executors
import kotlin.math.sqrt

class AudioModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Null when the service lookup does not yield an AudioManager. Every use goes through safe
     * calls, so those calls are skipped; only `switchToBluetooth` rejects up front.
     */
    private val audioManager by lazy {
        reactContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    }

    /**
     * Created by `startRecording`; released and set to null only through `cleanupResources`.
     */
    private var recorder: AudioRecord? = null
    /**
     * Written by the methods called from JS and read by the loop on the executor thread. Clearing
     * it is the only signal that ends the loop.
     */
    @Volatile
    private var isRecording = false

    /**
     * One thread, so submitted loops run one after another. After `invalidate` shuts it down,
     * later submissions throw and are caught in `startRecording`.
     */
    private val executor = Executors.newSingleThreadExecutor()

    companion object {
        private const val TAG = "AudioModule"
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
    }

    /**
     * Computed on first use from the same constants the recorder is built with. The loop reads in
     * chunks of this size, and the recorder's buffer is twice it.
     */
    private val minBuffSizeBytes by lazy { AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT) }

    override fun getName(): String {
        return "AudioModule"
    }

    /**
     * The promise is not settled in this method unless it fails. It is settled 500 ms later by
     * `checkAudioRoute`, which lets the SCO request take effect before the flag is read.
     */
    @ReactMethod
    fun switchToBluetooth(promise: Promise) {
        try {
            if (audioManager == null) {
                promise.reject("AUDIO_SERVICE_UNAVAILABLE", "无法获取音频服务")
                return
            }

            Log.d(TAG, "尝试切换到蓝牙音频")
            audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
            // 开始蓝牙SCO连接
            audioManager?.startBluetoothSco()
            // 设置音频输出到蓝牙设备
            audioManager?.isBluetoothScoOn = true
            // 关闭扬声器
            audioManager?.isSpeakerphoneOn = false

            // 稍后检查路由是否已切换
            Handler().postDelayed({
                // The no-argument Handler posts to the calling thread's Looper. If that thread has
                // none, the constructor throws and the catch rejects with SWITCH_FAILED.
                checkAudioRoute(promise)
            }, 500)
        } catch (e: Exception) {
            Log.e(TAG, "切换到蓝牙音频失败", e)
            promise.reject("SWITCH_FAILED", e.message ?: "未知错误")
        }
    }

    private fun checkAudioRoute(promise: Promise) {
        try {
            // A null manager reads as false here, which leads to ROUTE_NOT_CHANGED.
            val isBluetoothRouteActive = audioManager?.isBluetoothScoOn == true

            if (isBluetoothRouteActive) {
                promise.resolve(true)
                Log.d(TAG, "蓝牙音频路由设置成功")
            } else {
                promise.reject("ROUTE_NOT_CHANGED", "音频路由未切换到蓝牙")
                Log.w(TAG, "音频路由未切换到蓝牙，尝试强制设置")
            }
        } catch (e: Exception) {
            Log.e(TAG, "检查音频路由失败", e)
            promise.reject("CHECK_FAILED", e.message ?: "未知错误")
        }
    }

    /**
     * This undoes `switchToBluetooth` in reverse order. With a null manager every call is skipped
     * and the promise still resolves true.
     */
    @ReactMethod
    fun switchToSpeaker(promise: Promise) {
        try {
            // 停止蓝牙SCO连接
            audioManager?.stopBluetoothSco()
            audioManager?.isBluetoothScoOn = false
            // 打开扬声器
            audioManager?.isSpeakerphoneOn = true
            audioManager?.mode = AudioManager.MODE_NORMAL
            promise.resolve(true)
            Log.d(TAG, "已切换到扬声器")
        } catch (e: Exception) {
            Log.e(TAG, "切换到扬声器失败", e)
            promise.reject("SWITCH_FAILED", e.message ?: "未知错误")
        }
    }

    @ReactMethod
    fun isBluetoothScoAvailable(promise: Promise) {
        try {
            // Resolves false, not an error, when the manager is null.
            val isAvailable =
                    audioManager?.isBluetoothScoAvailableOffCall == true
            promise.resolve(isAvailable)
            Log.d(TAG, "蓝牙SCO可用性: $isAvailable")
        } catch (e: Exception) {
            Log.e(TAG, "检查SCO可用性失败", e)
            promise.reject("CHECK_FAILED", e.message ?: "未知错误")
        }
    }

    @ReactMethod
    fun getCurrentAudioRoute(promise: Promise) {
        try {
            // Checks run in priority order, so with both the SCO and speaker flags set the result
            // is BLUETOOTH. PHONE is also the answer when the manager is null.
            val currentRoute = when {
                audioManager?.isBluetoothScoOn == true -> "BLUETOOTH"
                audioManager?.isSpeakerphoneOn == true -> "SPEAKER"
                audioManager?.isWiredHeadsetOn == true -> "HEADSET"
                else -> "PHONE"
            }
            promise.resolve(currentRoute)
            Log.d(TAG, "当前音频路由: $currentRoute")
        } catch (e: Exception) {
            Log.e(TAG, "获取音频路由失败", e)
            promise.reject("GET_ROUTE_FAILED", e.message ?: "未知错误")
        }
    }

    @ReactMethod
    fun startRecording(promise: Promise) {
        // A second call while capture runs is rejected, so the existing recorder is never
        // overwritten.
        if (isRecording) {
            promise.reject("ALREADY_RECORDING", "Recording is already in progress")
            return
        }
        try {
            // The format must match the constants given to getMinBufferSize. If build, start or
            // the executor throws, the recorder is released and the flag is cleared.
            recorder = AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                    .setAudioFormat(
                            AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(SAMPLE_RATE)
                                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                    .build()
                    )
                    .setBufferSizeInBytes(minBuffSizeBytes * 2)
                    .build()

            recorder?.startRecording()
            // Set before the loop is submitted, so the loop's first condition check sees true
            // instead of exiting at once.
            isRecording = true

            executor.execute(recordingRunnable)
            promise.resolve("Recording started")
        } catch (e: Exception) {
            promise.reject("RECORD_ERROR", "Failed to start recording: ${e.message}")
            isRecording = false
            cleanupResources()
        }
    }

    @ReactMethod
    fun stopRecording(promise: Promise) {
        if (!isRecording) {
            promise.resolve("Recording was not active")
            return
        }
        try {
            // Cleared first so the loop's next check fails. The finally block releases the
            // recorder whether `stop` succeeds or throws.
            isRecording = false
            recorder?.stop()
            promise.resolve("Recording stopped")
        } catch (e: Exception) {
            promise.reject("STOP_ERROR", "Failed to stop recording: ${e.message}")
        } finally {
            cleanupResources()
        }
    }

    /**
     * A second call does nothing, because the first one leaves `recorder` null.
     */
    private fun cleanupResources() {
        recorder?.release()
        recorder = null
    }

    /**
     * Reuses one buffer for every read. A null recorder ends the loop, because its state check
     * then compares null. Reads returning zero or a negative code (or -1 when the recorder is
     * null) are only logged, and the loop continues.
     */
    private val recordingRunnable = Runnable {
        val audioData = ByteArray(minBuffSizeBytes)

        while (isRecording && recorder?.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            val readBytes = recorder?.read(audioData, 0, audioData.size) ?: -1
            if (readBytes <= 0) {
                Log.e(TAG, "Audio read error: $readBytes")
            }
        }
    }

    /**
     * Reads little-endian 16-bit samples. For example, bytes 0x34 then 0x12 give 0x1234, which is
     * 4660. Volume is RMS as a percent of 32767, so an rms of 3276.7 gives 10. The length is
     * expected to be even.
     */
    private fun analyzeAudioData(buffer: ByteArray, length: Int): Map<String, Any> {
        var sum = 0.0
        var i = 0
        while (i < length) {
            val sampleValue = (
                    buffer[i].toInt() and 0xFF or (buffer[i + 1].toInt() shl 8)
                    ).toShort()
            // The Short operands are promoted to Int. The largest product, 32768², is 1073741824
            // and fits in an Int.
            sum += (sampleValue * sampleValue).toDouble()
            i += 2
        }
        // `length / 2` is the sample count in integer division. With a length of 0, the Double
        // division gives NaN, and the volume converts to 0.
        val rms = sqrt(sum / (length / 2))
        val maxAmplitude = 32767.0
        val volumePercentage = (rms / maxAmplitude * 100).toInt()
        val isValidAudio = rms > 10.0
        val hasVariation = checkAudioVariation(buffer, length)
        return mapOf(
                "volume" to volumePercentage,
                "rms" to rms,
                "isValidAudio" to isValidAudio,
                "hasVariation" to hasVariation,
                "dataLength" to length,
                "sampleRate" to SAMPLE_RATE
        )
    }

    /**
     * Runs when the React instance is torn down. It stops the loop through the flag, interrupts
     * the executor thread and frees the recorder.
     */
    override fun invalidate() {
        super.invalidate()
        isRecording = false
        executor.shutdownNow()
        cleanupResources()
    }

    /**
     * Peak-to-peak spread check, for example min -50 and max 60 give 110, which returns true. With
     * a length of 0 the extremes stay at their start values, the difference is negative and the
     * result is false.
     */
    private fun checkAudioVariation(buffer: ByteArray, length: Int): Boolean {
        var minValue: Short = Short.MAX_VALUE
        var maxValue: Short = Short.MIN_VALUE
        for (i in 0 until length step 2) {
            val sampleValue = ((buffer[i].toInt() and 0xFF) or (buffer[i + 1].toInt() shl 8)).toShort()
            if (sampleValue < minValue) minValue = sampleValue
            if (sampleValue > maxValue) maxValue = sampleValue
        }
        // Short subtraction yields an Int, so the widest spread, 32767 − (−32768) = 65535, does
        // not wrap.
        val variation = maxValue - minValue
        return variation > 100
    }
}
