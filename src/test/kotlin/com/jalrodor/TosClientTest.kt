package com.jalrodor

import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.Crc64
import standin.TosStandIn
import java.io.File
import kotlin.random.Random

/** TosClient against the local TOS stand-in, which the endpoint given to init points at. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ReactTestApplication::class, shadows = [ShadowArguments::class])
class TosClientTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private val tos = TosStandIn(File(app.cacheDir, "tos")).apply { createBucket("media") }.start()
  private val harness = ReactHarness(app)
  private val client = harness.module<TosClientModule>("TosClient")

  @After fun tearDown() = tos.stop()

  private fun init() = assertEquals(true, TestPromise().also { client.init(tos.endpoint, "cn-beijing", "ak", "sk", it) }.await().value)

  @Test
  fun uploadFileOfSeveralPartsGivesTheObjectAndProgress() {
    init()
    // Two 5 MiB chunks plus 1000 bytes, from a fixed seed so the content repeats between runs. The
    // three-part etag asserted below matches a split into 5 MiB parts.
    val file = File(app.cacheDir, "talk.m4a").apply { writeBytes(Random(7).nextBytes(2 * 5 * 1024 * 1024 + 1000)) }
    val promise = TestPromise()
    client.uploadFile("media", "records/talk.m4a", file.path, promise)
    promise.await(60)
    val result = promise.map
    assertEquals("success", result.getString("type"))
    assertEquals("media", result.getString("bucket"))
    assertEquals("records/talk.m4a", result.getString("key"))
    assertTrue(result.getString("uploadID")!!.isNotEmpty())
    // A multipart etag ends in -<number of parts> before its closing quote.
    assertTrue(result.getString("etag")!!.endsWith("-3\""))
    assertEquals("${tos.endpoint}/media/records/talk.m4a", result.getString("location"))
    // The CRC64 can have its top bit set, so it is compared as an unsigned decimal string, not as
    // a signed Long.
    assertEquals(java.lang.Long.toUnsignedString(Crc64.of(file.readBytes())), result.getString("hashCrc64ecma"))
    assertArrayEquals(file.readBytes(), tos.objectFile("media", "records/talk.m4a").readBytes())
    // Only the first progress event is checked, and its totalBytes must equal the whole file
    // length.
    val progress = harness.awaitEvent("progress").first() as ReadableMap
    assertEquals(file.length().toDouble(), progress.getDouble("totalBytes"), 0.0)
  }

  @Test
  fun uploadBeforeInitAndRefusedUploadReject() {
    val file = File(app.cacheDir, "a.bin").apply { writeBytes(ByteArray(10)) }
    val early = TestPromise()
    client.uploadFile("media", "a.bin", file.path, early)
    // Without init the module rejects the upload with TOS_NOT_INITIALIZED.
    assertEquals("TOS_NOT_INITIALIZED", early.await().code)

    init()
    val refused = TestPromise()
    client.uploadFile("no-such-bucket", "a.bin", file.path, refused)
    assertEquals("TOS_UPLOAD_ERROR", refused.await(30).code)
  }
}
