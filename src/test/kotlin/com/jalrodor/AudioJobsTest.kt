package com.jalrodor

import android.Manifest
import android.media.AudioManager
import android.media.AudioRecord
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration

/**
 * Audio jobs of BluetoothModule, AudioModule and AudioManager, with Robolectric's AudioRecord (fed
 * by a sine-wave microphone) and AudioManager as the device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ReactTestApplication::class, shadows = [ShadowArguments::class])
class AudioJobsTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private val audio get() = app.getSystemService(AudioManager::class.java)
  private lateinit var harness: ReactHarness
  private val bt by lazy { harness.module<BluetoothModule>("BluetoothModule") }
  private val audioModule by lazy { harness.module<AudioModule>("AudioModule") }

  @Before fun setUp() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(audio).setIsBluetoothScoAvailableOffCall(true)
    ShadowAudioRecord.setSource(sineMicrophone())
    harness = ReactHarness(app)
  }

  @After fun tearDown() = ShadowAudioRecord.clearSource()


  @Test
  fun bluetoothAudioRecordingWritesPcmOverScoAndRestoresIt() {
    val file = File(app.cacheDir, "bt.pcm")
    assertEquals("蓝牙音频录制已开始", call { bt.startBluetoothAudioRecording(file.path, it) }.value)
    assertTrue(audio.isBluetoothScoOn)
    harness.awaitEvent("onBluetoothAudioRecordingStarted")
    val data = harness.awaitEvent("onBluetoothAudioData").first() as ReadableMap
    assertTrue(data.getInt("audioLevel") in 1..100)
    assertEquals("录音已停止", call { bt.stopBluetoothAudioRecording(it) }.value)
    assertEquals(file.path, (harness.awaitEvent("onBluetoothAudioRecordingStopped").single() as ReadableMap).getString("filePath"))
    assertFalse(audio.isBluetoothScoOn)
    assertTrue(file.length() > 0 && file.length() % 2 == 0L)

    val permissions = call { bt.checkAudioPermissions(it) }.map
    assertTrue(permissions.getBoolean("hasAllPermissions"))
  }

  private fun stream(mode: String, file: File): ReadableMap {
    val started = call { bt.startAudioInputStream(map("mode" to mode, "outputPath" to file.path, "realtimeInterval" to 10), it) }.map
    assertEquals(mode, started.getString("mode"))
    assertEquals("bluetooth", started.getString("audioSource"))
    harness.awaitEvent("onAudioStreamStarted")
    Thread.sleep(200)
    val stats = call { bt.stopAudioInputStream(it) }.map.getMap("stats")!!
    ShadowLooper.idleMainLooper() // realtime packets posted before the stream thread ended
    return stats
  }

  @Test
  fun audioInputStreamInRealtimeSaveAndBothModes() {
    val realtime = File(app.cacheDir, "realtime.pcm")
    assertEquals(0.0, stream("realtime", realtime).getDouble("totalBytes"), 0.0)
    assertFalse(realtime.exists())
    val packets = harness.named("onRealtimeAudioData").size
    assertTrue(packets > 0)
    assertEquals(1, harness.named("onAudioStreamStopped").size)

    val saved = File(app.cacheDir, "saved.pcm")
    val stats = stream("save", saved)
    assertEquals(saved.length().toDouble(), stats.getDouble("totalBytes"), 0.0)
    assertTrue(saved.length() > 0)
    assertEquals(packets, harness.named("onRealtimeAudioData").size)

    val both = File(app.cacheDir, "both.pcm")
    stream("both", both)
    assertTrue(both.length() > 0)
    assertTrue(harness.named("onRealtimeAudioData").size > packets)
    assertFalse(audio.isBluetoothScoOn)
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)

    // the record captures the format the stream reports
    call { bt.startAudioInputStream(map("mode" to "realtime", "sampleRate" to 8000, "channels" to 2), it) }
    val record = BluetoothModule::class.java.getDeclaredField("audioRecord").apply { isAccessible = true }.get(bt) as AudioRecord
    assertEquals(8000 to 2, record.sampleRate to record.channelCount)
    call { bt.stopAudioInputStream(it) }
  }

  @Test
  fun streamAndRecordingErrorPaths() {
    assertEquals("NOT_RECORDING", call { bt.stopBluetoothAudioRecording(it) }.code)
    assertEquals("NOT_STREAMING", call { bt.stopAudioInputStream(it) }.code)
    call { bt.startBluetoothAudioRecording(File(app.cacheDir, "a.pcm").path, it) }
    assertEquals("ALREADY_RECORDING", call { bt.startBluetoothAudioRecording(File(app.cacheDir, "b.pcm").path, it) }.code)
    assertEquals("ALREADY_RECORDING", call { bt.startAudioInputStream(null, it) }.code)
    call { bt.stopBluetoothAudioRecording(it) }
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals("PERMISSION_DENIED", call { bt.startBluetoothAudioRecording(File(app.cacheDir, "c.pcm").path, it) }.code)
    assertEquals("REQUIREMENTS_NOT_MET", call { bt.startAudioInputStream(null, it) }.code)
    assertFalse(call { bt.checkAudioPermissions(it) }.map.getBoolean("hasAllPermissions"))
  }

  @Test
  fun audioModuleRoutesBetweenBluetoothAndSpeaker() {
    val routed = TestPromise()
    audioModule.switchToBluetooth(routed)
    assertEquals(0, routed.settled)
    assertEquals(true, routed.await().value)
    assertEquals("BLUETOOTH", call { audioModule.getCurrentAudioRoute(it) }.value)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)

    assertEquals(true, call { audioModule.switchToSpeaker(it) }.value)
    assertEquals("SPEAKER", call { audioModule.getCurrentAudioRoute(it) }.value)
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    assertEquals(true, call { audioModule.isBluetoothScoAvailable(it) }.value)

    audio.isSpeakerphoneOn = false
    @Suppress("DEPRECATION") audio.setWiredHeadsetOn(true)
    assertEquals("HEADSET", call { audioModule.getCurrentAudioRoute(it) }.value)
    @Suppress("DEPRECATION") audio.setWiredHeadsetOn(false)
    assertEquals("PHONE", call { audioModule.getCurrentAudioRoute(it) }.value)

    // the headset drops SCO before the route is read
    val dropped = TestPromise()
    audioModule.switchToBluetooth(dropped)
    audio.isBluetoothScoOn = false
    ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(500))
    assertEquals("ROUTE_NOT_CHANGED", dropped.await().code)
  }

  @Test
  fun audioModuleRecordsOnceAtATime() {
    assertEquals("Recording started", call { audioModule.startRecording(it) }.value)
    assertEquals("ALREADY_RECORDING", call { audioModule.startRecording(it) }.code)
    assertEquals("Recording stopped", call { audioModule.stopRecording(it) }.value)
    assertEquals("Recording was not active", call { audioModule.stopRecording(it) }.value)
    assertEquals("Recording started", call { audioModule.startRecording(it) }.value)
    call { audioModule.stopRecording(it) }
  }

  @Test
  fun audioManagerSwitchesInput() {
    val manager = harness.module<AudioManagerModule>("AudioManager")
    assertEquals(true, call { manager.switchAudioInput("bluetooth", it) }.value)
    assertTrue(audio.isBluetoothScoOn)
    assertEquals(true, call { manager.switchAudioInput("phone", it) }.value)
    assertFalse(audio.isBluetoothScoOn)
    assertEquals("INVALID_INPUT_SOURCE", call { manager.switchAudioInput("usb", it) }.code)
    shadowOf(audio).setIsBluetoothScoAvailableOffCall(false)
    assertEquals("BLUETOOTH_NOT_AVAILABLE", call { manager.switchAudioInput("bluetooth", it) }.code)
  }
}
