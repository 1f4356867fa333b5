/*
 * Runs the background recorder module through its promise calls while acting as Android between
 * them. Each module call only queues a service Intent, and deliver() hands the next one to a
 * single service controller that is built on first use and kept for the rest of the test. setUp
 * must run first: it grants the microphone permission, installs the audio source, registers the
 * encoder and builds the harness. Results are read from the recording-state events, in the order
 * they were emitted, and from the written file, which is parsed as back-to-back ADTS frames.
 */
package com.jalrodor

import android.Manifest
import android.content.Intent
import android.media.AudioManager
import android.media.MediaFormat
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File
import java.nio.ByteBuffer

/**
 * BackgroundAudioRecorder as JavaScript drives it. Android's part is played here: the Intents the
 * module sends are delivered to AudioRecordingForegroundService, the microphone gives a sine wave
 * and the device's AAC encoder is a codec registered with ShadowMediaCodec.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ReactTestApplication::class, shadows = [ShadowArguments::class])
class BackgroundRecordingTest {
  private val app get() = RuntimeEnvironment.getApplication() as ReactTestApplication
  private lateinit var harness: ReactHarness
  private lateinit var recorder: BackgroundAudioRecorderModule
  /**
   * Null until the first deliver(); after that it is reused, so pause, resume and stop reach the
   * same instance that started recording.
   */
  private var service: ServiceController<AudioRecordingForegroundService>? = null
  /**
   * Increases by one for each delivered Intent, so the start commands get ids 1, 2, 3 in turn.
   */
  private var startId = 0

  @Before fun setUp() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowAudioRecord.setSource(sineMicrophone())
    // The encoder's 4096-byte buffers and its copy-through transform mean the bytes in the file
    // come straight from the PCM that was fed in.
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
      ShadowMediaCodec.CodecConfig(4096, 4096) { input: ByteBuffer, output: ByteBuffer -> output.put(input) })
    harness = ReactHarness(app)
    // Exposes the harness's React context through the application, for code that looks it up
    // there.
    app.currentContext = harness.context
    recorder = harness.module("BackgroundAudioRecorder")
  }

  @After fun tearDown() {
    // Null when a test delivered no Intent, and then there is nothing to destroy.
    service?.destroy()
    ShadowAudioRecord.clearSource()
    ShadowMediaCodec.clearCodecs()
  }

  /** Android delivers the next Intent the module sent to the (one) service. */
  private fun deliver(): Intent {
    // Takes the oldest Intent the module started and not yet handed over.
    val intent = shadowOf(app).nextStartedService
    val controller = service ?: Robolectric.buildService(AudioRecordingForegroundService::class.java, intent).create()
      .also { service = it }
    controller.withIntent(intent).startCommand(0, ++startId)
    return intent
  }

  /**
   * Returns the "state" field of each recording-state event, in the order the events were emitted.
   */
  private fun states() = harness.named(AudioRecordingForegroundService.EVENT_RECORDING_STATE_CHANGED)
    .map { (it as ReadableMap).getString("state") }

  /**
   * Walks the file header by header. Each 13-bit length takes the low 2 bits of byte 3, all of
   * byte 4 and the top 3 bits of byte 5, and it counts the header too, so pos jumps straight to
   * the next header. For example, 0x01, 0x20, 0x40 gives 2048 + 256 + 2 = 2306.
   */
  private fun adtsFrames(file: File): List<Int> {
    val bytes = file.readBytes()
    val lengths = mutableListOf<Int>()
    var pos = 0
    // Stops once fewer than 7 bytes remain. The check after the loop then requires pos to land
    // exactly on the end, so a cut-off frame or a length that runs past the file fails.
    while (pos + 7 <= bytes.size) {
      assertEquals("sync at $pos", 0xFF, bytes[pos].toInt() and 0xFF)
      assertEquals(0xF1, bytes[pos + 1].toInt() and 0xFF)
      val length = ((bytes[pos + 3].toInt() and 3) shl 11) or ((bytes[pos + 4].toInt() and 0xFF) shl 3) or
        ((bytes[pos + 5].toInt() and 0xFF) shr 5)
      lengths += length
      pos += length
    }
    assertEquals(bytes.size, pos)
    return lengths
  }

  @Test
  fun startPauseResumeStopWritesAdtsFileWithEvents() {
    val file = File(app.cacheDir, "take.aac")
    val started = TestPromise()
    recorder.startRecording(map("filePath" to file.path, "OutputFormatAndroid" to 1, "AudioSamplingRate" to 16000,
      "meteringEnabled" to true, "enableRealtimeStream" to true, "RealtimePacketIntervalMs" to 50), started)
    assertTrue(started.await().resolved)
    val intent = deliver()
    assertEquals("START_RECORDING", intent.action)
    assertTrue(shadowOf(service!!.get()).lastForegroundNotification != null)

    harness.awaitEvent(AudioRecordingForegroundService.EVENT_RECORD_BACK)
    // each packet follows at least one encoded chunk: two packets mean two or more frames in the file
    val packet = harness.awaitEvent(AudioRecordingForegroundService.EVENT_REALTIME_AUDIO_DATA, 2).first() as ReadableMap
    assertEquals(16000, packet.getInt("sampleRate"))
    assertTrue(packet.getString("data")!!.isNotEmpty())

    // Each call is followed by deliver(), because the module only queues the Intent and the state
    // change happens once the service handles it.
    recorder.pauseRecorder(TestPromise()); deliver()
    recorder.resumeRecorder(TestPromise()); deliver()
    recorder.stopRecorder(TestPromise()); deliver()
    // RECORDING appears twice, once for start and once for resume.
    assertEquals(listOf("RECORDING", "PAUSED", "RECORDING", "STOPPED"), states())
    assertTrue(shadowOf(service!!.get()).isStoppedBySelf)

    val frames = adtsFrames(file)
    assertTrue(frames.size > 1)
    // sampling frequency index 8 = 16000 Hz
    assertEquals(8, (file.readBytes()[2].toInt() shr 2) and 0xF)
  }

  @Test
  fun startRecorderCoercesSettingsAndSendsNoStreamEventsWhenDisabled() {
    val file = File(app.cacheDir, "plain.aac")
    val started = TestPromise()
    // Both flags are false, so no record-back or realtime events are expected. The requested rate
    // of 8000 and format of 7 arrive in the Intent as 44100 and 2.
    recorder.startRecorder(file.path, map("AudioSamplingRate" to 8000, "OutputFormatAndroid" to 7, "AudioRoute" to "bluetooth"),
      false, false, started)
    assertEquals(file.path, started.await().value)
    val intent = deliver()
    assertEquals(44100, intent.getIntExtra("audio_sampling_rate", 0))
    assertEquals(2, intent.getIntExtra("output_format", 0))
    val audio = app.getSystemService(AudioManager::class.java)
    // The "bluetooth" route turns SCO on while recording, and stopping turns it off again.
    assertTrue(audio.isBluetoothScoOn)
    // Gives the recording thread time to write audio before the stop, so that file.length() > 0
    // holds later.
    Thread.sleep(300)
    recorder.stopRecording(TestPromise()); deliver()
    assertFalse(audio.isBluetoothScoOn)

    assertTrue(harness.named(AudioRecordingForegroundService.EVENT_RECORD_BACK).isEmpty())
    assertTrue(harness.named(AudioRecordingForegroundService.EVENT_REALTIME_AUDIO_DATA).isEmpty())
    assertEquals(listOf("RECORDING", "STOPPED"), states())
    assertTrue(file.length() > 0)
  }

  @Test
  fun actionsForAServiceThatIsNotRecordingDoNothing() {
    // Neither call was preceded by a start, so no state event is emitted, yet the service still
    // stops itself.
    recorder.pauseRecorder(TestPromise()); deliver()
    recorder.stopRecorder(TestPromise()); deliver()
    assertTrue(states().isEmpty())
    assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
  }
}
