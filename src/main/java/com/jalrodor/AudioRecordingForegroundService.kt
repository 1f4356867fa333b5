package com.jalrodor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Base64
import android.util.Log

import androidx.core.app.NotificationCompat

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.jalrodor.asr.DoubaoAsrManager

import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Records in the foreground on BackgroundAudioRecorderModule's Intents: 16-bit PCM from AudioRecord,
 * encoded to AAC in file_path by MediaCodecAudioEncoder (MP4 through MediaMuxer for MPEG_4, ADTS
 * otherwise). Events reach JavaScript through the current React context and are dropped while
 * none is current: onRecordBack (metering), onRealtimeAudioData (realtime stream) and
 * onRecordingStateChanged.
 */
class AudioRecordingForegroundService : Service() {

  companion object {
    private const val TAG = "AudioRecordingService"
    private const val CHANNEL_ID = "audio_recording"
    private const val NOTIFICATION_ID = 1001
    private const val EXTRA_METERING_ENABLED = "EXTRA_METERING_ENABLED"
    private const val READ_CHUNK_BYTES = 2048
    private const val METERING_INTERVAL_MS = 100L
    private const val DEFAULT_PACKET_INTERVAL_MS = 100

    const val EVENT_RECORD_BACK = "onRecordBack"
    const val EVENT_REALTIME_AUDIO_DATA = "onRealtimeAudioData"
    const val EVENT_RECORDING_STATE_CHANGED = "onRecordingStateChanged"
  }

  private val handler = Handler(Looper.getMainLooper())
  private var audioRecord: AudioRecord? = null
  private var encoder: MediaCodecAudioEncoder? = null
  private var recordThread: Thread? = null
  private var audioSet = AudioSet()
  private var filePath = ""
  private var meteringEnabled = false
  private var realtimeEnabled = false
  private var packetIntervalMs = DEFAULT_PACKET_INTERVAL_MS
  private var bluetoothRoute = false

  @Volatile private var isRecording = false
  @Volatile private var isPaused = false
  @Volatile private var recordedBytes = 0L
  @Volatile private var currentMetering = 0f

  private val meteringRunnable = object : Runnable {
    override fun run() {
      if (!isRecording) return
      val position = durationMs()
      val recordBack = RecordBackType(!isPaused, position, currentMetering, position / 1000)
      emit(EVENT_RECORD_BACK) {
        putBoolean("isRecording", recordBack.isRecording)
        putDouble("currentPosition", recordBack.currentPosition.toDouble())
        putDouble("currentMetering", recordBack.currentMetering.toDouble())
        putDouble("recordSecs", recordBack.recordSecs.toDouble())
      }
      handler.postDelayed(this, METERING_INTERVAL_MS)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      "START_RECORDING" -> startRecording(intent)
      "PAUSE_RECORDING" -> pauseRecording()
      "RESUME_RECORDING" -> resumeRecording()
      "STOP_RECORDING" -> stopRecording()
    }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    if (isRecording) stopRecording()
    super.onDestroy()
  }

  private fun startRecording(intent: Intent) {
    goForeground()
    if (isRecording) {
      Log.w(TAG, "already recording, START ignored")
      return
    }
    audioSet = AudioSet(
      audioSourceAndroid = AudioSourceAndroidType.fromValue(intent.getIntExtra("audio_source", AudioSourceAndroidType.MIC.value)),
      outputFormatAndroid = OutputFormatAndroidType.fromValue(intent.getIntExtra("output_format", OutputFormatAndroidType.MPEG_4.value)),
      audioEncoderAndroid = AudioEncoderAndroidType.fromValue(intent.getIntExtra("audio_encoder", AudioEncoderAndroidType.AAC.value)),
      audioChannels = intent.getIntExtra("audio_channels", 1),
      audioSamplingRate = intent.getIntExtra("audio_sampling_rate", 44100),
      audioEncodingBitRate = intent.getIntExtra("audio_encoding_bit_rate", 128000),
      includeBase64 = intent.getBooleanExtra("include_base64", true)
    )
    meteringEnabled = intent.getBooleanExtra(EXTRA_METERING_ENABLED, false)
    realtimeEnabled = intent.getBooleanExtra("enable_realtime_stream", false)
    packetIntervalMs = intent.getIntExtra("realtime_packet_interval_ms", DEFAULT_PACKET_INTERVAL_MS).coerceAtLeast(1)
    val useMuxer = audioSet.outputFormatAndroid == OutputFormatAndroidType.MPEG_4
    filePath = intent.getStringExtra("file_path")?.removePrefix("file://")
      ?: File(cacheDir, "recording_${System.currentTimeMillis()}.${if (useMuxer) "m4a" else "aac"}").absolutePath

    if (intent.getStringExtra("audio_route") == "bluetooth") routeToBluetooth()

    val channelConfig = if (audioSet.audioChannels == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
    val minBuffer = AudioRecord.getMinBufferSize(audioSet.audioSamplingRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT)
    val recorder = try {
      AudioRecord(audioSet.audioSourceAndroid.value, audioSet.audioSamplingRate, channelConfig,
        AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuffer, READ_CHUNK_BYTES * 4))
    } catch (e: Exception) {
      Log.e(TAG, "AudioRecord creation failed", e)
      null
    }
    val audioEncoder = MediaCodecAudioEncoder().apply {
      configure(audioSet.audioSamplingRate, audioSet.audioEncodingBitRate, audioSet.audioChannels, useMuxer)
    }
    if (recorder == null || recorder.state != AudioRecord.STATE_INITIALIZED || !audioEncoder.startWithFile(filePath, useMuxer)) {
      Log.e(TAG, "recording could not start")
      recorder?.release()
      audioEncoder.stop()
      emitState("ERROR")
      finish()
      return
    }
    audioRecord = recorder
    encoder = audioEncoder
    recordedBytes = 0
    currentMetering = 0f
    isPaused = false
    isRecording = true
    recorder.startRecording()
    recordThread = Thread({ recordLoop(recorder, audioEncoder) }, "audio-recording").also { it.start() }
    if (meteringEnabled) handler.post(meteringRunnable)
    emitState("RECORDING")
  }

  private fun recordLoop(recorder: AudioRecord, audioEncoder: MediaCodecAudioEncoder) {
    val buffer = ByteArray(READ_CHUNK_BYTES)
    val packet = ByteArrayOutputStream()
    var packetStart = System.currentTimeMillis()
    while (isRecording) {
      if (isPaused) {
        Thread.sleep(10)
        continue
      }
      val read = recorder.read(buffer, 0, buffer.size)
      if (read <= 0 || isPaused || !isRecording) continue
      val chunk = buffer.copyOf(read)
      audioEncoder.encodeToFile(chunk)
      recordedBytes += read
      if (meteringEnabled) currentMetering = metering(chunk)
      if (realtimeEnabled) {
        DoubaoAsrManager.feedPcmChunk(buffer, read)
        packet.write(chunk)
        val now = System.currentTimeMillis()
        if (now - packetStart >= packetIntervalMs) {
          emitRealtime(packet.toByteArray())
          packet.reset()
          packetStart = now
        }
      }
    }
    if (realtimeEnabled && packet.size() > 0) emitRealtime(packet.toByteArray())
  }

  private fun pauseRecording() {
    if (!isRecording || isPaused) return
    isPaused = true
    audioRecord?.stop()
    emitState("PAUSED")
  }

  private fun resumeRecording() {
    if (!isRecording || !isPaused) return
    audioRecord?.startRecording()
    isPaused = false
    emitState("RECORDING")
  }

  private fun stopRecording() {
    if (isRecording) {
      isRecording = false
      handler.removeCallbacks(meteringRunnable)
      recordThread?.join(2000)
      recordThread = null
      encoder?.signalEndOfStream()
      encoder?.stop()
      encoder = null
      audioRecord?.run {
        try { stop() } catch (e: IllegalStateException) { Log.w(TAG, "AudioRecord stop", e) }
        release()
      }
      audioRecord = null
      if (bluetoothRoute) restoreRoute()
      isPaused = false
      emitState("STOPPED")
    }
    finish()
  }

  private fun finish() {
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private fun routeToBluetooth() {
    val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    audioManager.startBluetoothSco()
    audioManager.isBluetoothScoOn = true
    audioManager.isSpeakerphoneOn = false
    bluetoothRoute = true
  }

  private fun restoreRoute() {
    val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
    audioManager.stopBluetoothSco()
    audioManager.isBluetoothScoOn = false
    audioManager.mode = AudioManager.MODE_NORMAL
    bluetoothRoute = false
  }

  private fun goForeground() {
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW)
      )
    }
    val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle(getString(R.string.app_name))
      .setContentText(getString(R.string.playback_channel_name))
      .setSmallIcon(R.mipmap.ic_launcher)
      .setOngoing(true)
      .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  private fun durationMs(): Long {
    val bytesPerSecond = audioSet.audioSamplingRate.toLong() * audioSet.audioChannels * 2
    return recordedBytes * 1000 / bytesPerSecond
  }

  /** Level of a 16-bit little-endian PCM chunk in dBFS, from -160 (silence) to 0. */
  private fun metering(chunk: ByteArray): Float {
    var sum = 0.0
    val samples = chunk.size / 2
    for (i in 0 until samples) {
      val sample = ((chunk[2 * i + 1].toInt() shl 8) or (chunk[2 * i].toInt() and 0xFF)).toShort() / 32768.0
      sum += sample * sample
    }
    val rms = if (samples > 0) sqrt(sum / samples) else 0.0
    return if (rms > 0) (20 * log10(rms)).toFloat().coerceAtLeast(-160f) else -160f
  }

  private fun emitRealtime(pcm: ByteArray) {
    emit(EVENT_REALTIME_AUDIO_DATA) {
      if (audioSet.includeBase64) putString("data", Base64.encodeToString(pcm, Base64.NO_WRAP))
      putInt("size", pcm.size)
      putInt("sampleRate", audioSet.audioSamplingRate)
      putInt("channels", audioSet.audioChannels)
    }
  }

  private fun emitState(state: String) {
    val duration = durationMs()
    val recordingState = RecordingState(
      isRecording = isRecording && !isPaused,
      isPaused = isPaused,
      duration = duration,
      durationText = "%02d:%02d".format(duration / 60000, duration / 1000 % 60),
      filePath = filePath,
      state = state
    )
    emit(EVENT_RECORDING_STATE_CHANGED) {
      putBoolean("isRecording", recordingState.isRecording)
      putBoolean("isPaused", recordingState.isPaused)
      putDouble("duration", recordingState.duration.toDouble())
      putString("durationText", recordingState.durationText)
      putString("filePath", recordingState.filePath)
      putString("state", recordingState.state)
    }
  }

  /** The map is built only when a React context is current. */
  private fun emit(event: String, fill: WritableMap.() -> Unit) {
    try {
      val reactContext = (application as? ReactApplication)?.reactNativeHost?.reactInstanceManager?.currentReactContext
      if (reactContext == null) {
        Log.w(TAG, "React context not ready, drop event $event")
        return
      }
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(event, Arguments.createMap().apply(fill))
    } catch (e: Exception) {
      Log.e(TAG, "emit $event failed", e)
    }
  }
}
