// Stand-in for the streaming speech-recognition WebSocket service, which can't be had here. A
// WebSocket server on loopback (okhttp's MockWebServer) that reads the client's binary frames
// (4-byte header, int32 sequence, uint32 payload size, payload; the last one with flags 0x3 and a
// negated sequence), and answers in the frames the client reads: a full response (type 0x9) to the
// start request, one for each audio frame with a JSON result computed from the audio received so
// far (its byte count and duration at the requested rate; no words are recognised), a final one
// after the last frame, and an error response (type 0xF: int32 code, uint32 size, message) for an
// unknown or missing X-Api-Key or a frame it cannot parse.
package standin

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

class AsrStandIn(private val apiKeys: Set<String>) {
  /** One audio frame as received: its sequence number and payload size. */
  data class Frame(val sequence: Int, val size: Int, val last: Boolean)

  val frames = CopyOnWriteArrayList<Frame>()
  val requests = CopyOnWriteArrayList<JSONObject>()
  private val server = MockWebServer()

  val url: String get() = "ws://127.0.0.1:${server.port}/asr"

  fun start(port: Int = 0): AsrStandIn = apply {
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) =
        MockResponse().withWebSocketUpgrade(Session(request.getHeader("X-Api-Key")))
    }
    server.start(InetAddress.getLoopbackAddress(), port)
  }

  fun stop() = server.shutdown()

  private inner class Session(private val apiKey: String?) : WebSocketListener() {
    private var rate = 16000
    private var bytesPerSample = 2
    private var received = 0L
    private var sequence = 0

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
      val buf = ByteBuffer.wrap(bytes.toByteArray())
      if (buf.remaining() < 12 || (buf.get(0).toInt() and 0x0F) != 1) return fail(webSocket, 45000001, "malformed frame")
      val type = (buf.get(1).toInt() shr 4) and 0x0F
      val flags = buf.get(1).toInt() and 0x0F
      buf.position(4)
      val seq = buf.int
      val size = buf.int
      if (size < 0 || size != buf.remaining()) return fail(webSocket, 45000001, "payload size $size does not match the frame")
      val payload = ByteArray(size).also { buf.get(it) }
      when (type) {
        0x1 -> {
          if (apiKey == null || apiKey !in apiKeys) return fail(webSocket, 45000010, "invalid X-Api-Key")
          val request = try { JSONObject(String(payload)) } catch (e: Exception) { return fail(webSocket, 45000001, "start request is not JSON") }
          requests += request
          val audio = request.optJSONObject("audio")
          rate = audio?.optInt("rate", 16000) ?: 16000
          bytesPerSample = (audio?.optInt("bits", 16) ?: 16) / 8 * (audio?.optInt("channel", 1) ?: 1)
          sequence = seq
          respond(webSocket, 0x1, seq, JSONObject().put("msg_type", "started").put("rate", rate))
        }
        0x2 -> {
          if (sequence == 0) return fail(webSocket, 45000002, "audio before the start request")
          val last = flags == 0x3
          val number = if (last) -seq else seq
          if (number != sequence + 1) return fail(webSocket, 45000002, "sequence $number after $sequence")
          sequence = number
          received += size
          frames += Frame(seq, size, last)
          respond(webSocket, if (last) 0x3 else 0x1, seq, JSONObject()
            .put("msg_type", if (last) "final" else "result")
            .put("sequence", number)
            .put("audio_bytes", received)
            .put("duration_ms", received * 1000 / (rate.toLong() * bytesPerSample))
            .put("text", ""))
        }
        else -> fail(webSocket, 45000001, "unknown message type $type")
      }
    }

    override fun onMessage(webSocket: WebSocket, text: String) = fail(webSocket, 45000001, "text frames are not understood")

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      webSocket.close(1000, null)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {}

    private fun respond(webSocket: WebSocket, flags: Int, seq: Int, json: JSONObject) =
      send(webSocket, (0x9 shl 4) or flags, seq, json.toString().toByteArray())

    private fun fail(webSocket: WebSocket, code: Int, message: String) {
      send(webSocket, 0xF shl 4, code, message.toByteArray())
      webSocket.close(1008, message)
    }

    /** Header (version 1, header size 1, the type and flags byte, JSON, no compression), int32, size, body. */
    private fun send(webSocket: WebSocket, typeAndFlags: Int, value: Int, body: ByteArray) {
      val frame = ByteBuffer.allocate(12 + body.size)
        .put(0x11).put(typeAndFlags.toByte()).put(0x10).put(0)
        .putInt(value).putInt(body.size).put(body)
      webSocket.send(frame.array().toByteString())
    }
  }

  companion object {
    /** java ... standin.AsrStandIn PORT APIKEY... */
    @JvmStatic fun main(args: Array<String>) {
      val server = AsrStandIn(args.drop(1).ifEmpty { listOf("local-key") }.toSet()).start(args.getOrElse(0) { "9001" }.toInt())
      println("speech-recognition stand-in listening on ${server.url}")
    }
  }
}
