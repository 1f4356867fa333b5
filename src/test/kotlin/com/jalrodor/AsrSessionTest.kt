package com.jalrodor

import com.facebook.react.bridge.ReadableMap
import com.jalrodor.asr.DoubaoAsrManager
import com.jalrodor.asr.DoubaoAsrModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.AsrStandIn
import java.net.ServerSocket

/** DoubaoASR sessions against the local speech-recognition stand-in that the url points at. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ReactTestApplication::class, shadows = [ShadowArguments::class])
class AsrSessionTest {
  private val asr = AsrStandIn(setOf("key-1")).start()
  private val harness = ReactHarness()
  private val module = harness.module<DoubaoAsrModule>("DoubaoASRModule")

  @After fun tearDown() {
    DoubaoAsrManager.stopSession(force = true)
    asr.stop()
  }

  private fun start(appKey: String = "key-1", url: String = asr.url): TestPromise =
    TestPromise().also { module.startSession(map("appKey" to appKey, "url" to url, "sampleRate" to 16000), it) }.await()

  private fun isActive() = TestPromise().also { module.isActive(it) }.await().value

  @Test
  fun audioStreamsInOrderAndStopSendsTheLastFrame() {
    assertTrue(start().resolved)
    harness.awaitEvent("DoubaoASR::onOpen")
    harness.awaitEvent("DoubaoASR::onStarted")
    assertEquals(true, isActive())
    assertEquals(16000, asr.requests.single().getJSONObject("audio").getInt("rate"))

    val chunk = ByteArray(3200) { it.toByte() }
    DoubaoAsrManager.feedPcmChunk(chunk, 3200)
    DoubaoAsrManager.feedPcmChunk(chunk, 1600)
    val results = harness.awaitEvent("DoubaoASR::onMessage", 2).map { (it as ReadableMap).getMap("payload")!! }
    assertEquals(listOf(3200.0, 4800.0), results.map { it.getDouble("audio_bytes") })
    assertEquals(150.0, results[1].getDouble("duration_ms"), 0.0)

    assertEquals(true, TestPromise().also { module.stopSession(it) }.await().value)
    harness.awaitEvent("DoubaoASR::onClose")
    assertEquals(listOf(AsrStandIn.Frame(2, 3200, false), AsrStandIn.Frame(3, 1600, false), AsrStandIn.Frame(-4, 0, true)),
      asr.frames.toList())
    // the final result is a message, not a second start
    assertEquals(1, harness.named("DoubaoASR::onStarted").size)
    assertEquals(false, isActive())
  }

  @Test
  fun forceStopClosesWithoutTheLastFrame() {
    start()
    harness.awaitEvent("DoubaoASR::onStarted")
    DoubaoAsrManager.feedPcmChunk(ByteArray(640), 640)
    harness.awaitEvent("DoubaoASR::onMessage")
    assertEquals(true, TestPromise().also { module.forceStop(it) }.await().value)
    harness.awaitEvent("DoubaoASR::onClose")
    assertEquals(listOf(AsrStandIn.Frame(2, 640, false)), asr.frames.toList())
    assertEquals(false, isActive())
  }

  @Test
  fun missingKeyRejectsRefusedKeyGivesOnErrorAndNoServerGivesOnFailure() {
    assertEquals("INVALID_CONFIG", TestPromise().also { module.startSession(map("url" to asr.url), it) }.await().code)

    start(appKey = "wrong")
    val error = harness.awaitEvent("DoubaoASR::onError").first() as ReadableMap
    assertEquals(45000010, error.getInt("code"))
    assertEquals("invalid X-Api-Key", error.getString("message"))
    assertEquals(false, isActive())

    val closedPort = ServerSocket(0).use { it.localPort }
    start(url = "ws://127.0.0.1:$closedPort/asr")
    assertTrue((harness.awaitEvent("DoubaoASR::onFailure").first() as ReadableMap).getString("message")!!.isNotEmpty())
  }
}
