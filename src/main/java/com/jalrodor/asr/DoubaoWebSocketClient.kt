/*
 * Streams audio to a speech recognition server over an OkHttp WebSocket using a binary framed
 * protocol, and turns the server's binary replies into Callbacks events. connect() opens the
 * socket, and onOpen sends a JSON start frame. Audio chunks and the end marker given before the
 * server's first full response are queued, then flushed in order under the instance lock when it
 * arrives; after that they are sent at once. Each outgoing frame is a 4-byte header, a 4-byte
 * big-endian sequence number, a 4-byte payload length and the payload. The shared sequenceCounter
 * rises by one per frame. The closed flag drops further input once the last frame is sent, close()
 * is called, or the socket closes or fails.
 */
package com.jalrodor.asr

import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.zip.GZIPInputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Acts as its own WebSocket listener, so the overrides below run on OkHttp's thread while callers
 * use sendAudioChunk and finishStream from theirs.
 */
internal class DoubaoWebSocketClient(
    private val config: DoubaoAsrConfig,
    private val callbacks: Callbacks
) : WebSocketListener() {

    /**
     * One queued outgoing audio frame. isLast marks the empty end-of-stream frame, which is sent
     * with a negated sequence number.
     */
    private data class PendingFrame(val data: ByteArray, val isLast: Boolean)

    /**
     * onStarted fires at most once, because started is only set while closed is false and closed
     * is never reset.
     */
    internal interface Callbacks {
        fun onOpen(connectId: String)
        fun onStarted(payload: JSONObject?)
        fun onMessage(payload: JSONObject?, rawText: String?)
        fun onServerError(code: Int?, message: String?, raw: String?)
        fun onClosed(code: Int, reason: String)
        fun onFailure(t: Throwable, response: Response?)
    }

    private val httpClient = OkHttpClient.Builder().build()
    /**
     * Fresh random ids per client instance, sent as request headers; connectId is also handed to
     * Callbacks.onOpen.
     */
    private val connectId = UUID.randomUUID().toString()
    private val requestId = UUID.randomUUID().toString()

    private var webSocket: WebSocket? = null
    /**
     * The start frame takes 1, so the first audio frame is 2. It is incremented after each send.
     */
    private var sequenceCounter = 1
    /**
     * FIFO queue of frames given before the start acknowledgement.
     */
    private val pendingFrames = ConcurrentLinkedQueue<PendingFrame>()
    /**
     * Volatile because caller threads and the socket's listener thread both read these flags.
     */
    @Volatile private var started = false
    @Volatile private var closed = false

    fun connect() {
        val request = Request.Builder()
            .url(config.url)
            .header("X-Api-Key", config.appKey)
            .header("X-Api-Resource-Id", config.resourceId)
            .header("X-Api-Connect-Id", connectId)
            .header("X-Api-Request-Id", requestId)
            .header("Connection", "keep-alive")
            .build()
        Log.d(TAG, "connect headers -> connectId=$connectId requestId=$requestId resourceId=${config.resourceId}")
        // Kept at once, so close() before the socket opens still cancels it.
        webSocket = httpClient.newWebSocket(request, this)
    }

    /**
     * Sets closed before closing the socket, so input calls are dropped from then on and any
     * still-queued frames are never flushed. A failure in close is logged and swallowed.
     */
    fun close(code: Int = 1000, reason: String = "client stop") {
        closed = true
        try { webSocket?.close(code, reason) } catch (t: Throwable) {
            Log.w(TAG, "close error: ${t.message}")
        }
        webSocket = null
        started = false
    }

    /**
     * Dropped after close and queued until started. The first length bytes are copied, so the
     * caller may reuse its buffer. The lock keeps a chunk from being queued after the flush.
     */
    @Synchronized
    fun sendAudioChunk(bytes: ByteArray, length: Int) {
        if (closed) return
        // A length above bytes.size pads the copy with zeros, and a negative length throws.
        val frame = PendingFrame(bytes.copyOf(length), isLast = false)
        if (!started) {
            pendingFrames.add(frame)
            return
        }
        sendFrame(frame)
    }

    /**
     * Sends, or queues until started, an empty frame marked last. Sending it sets closed, so later
     * input calls return at once.
     */
    @Synchronized
    fun finishStream() {
        if (closed) return
        if (!started) {
            pendingFrames.add(PendingFrame(ByteArray(0), isLast = true))
            return
        }
        sendFrame(PendingFrame(ByteArray(0), isLast = true))
    }

    /**
     * Stores the socket handed in by the listener before sendStartFrame reads it.
     */
    override fun onOpen(webSocket: WebSocket, response: Response) {
        this.webSocket = webSocket
        callbacks.onOpen(connectId)
        sendStartFrame()
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        // Any parse error is logged here, so a malformed frame does not propagate out of the
        // listener.
        try {
            handleBinaryMessage(bytes.toByteArray())
        } catch (t: Throwable) {
            Log.e(TAG, "handleBinaryMessage error", t)
        }
    }

    /**
     * Text frames are passed on raw, without JSON parsing.
     */
    override fun onMessage(webSocket: WebSocket, text: String) {
        callbacks.onMessage(null, text)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        // Marking closed and not started drops later input and keeps queued frames from being
        // flushed.
        closed = true
        started = false
        callbacks.onClosed(code, reason)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        closed = true
        started = false
        callbacks.onFailure(t, response)
    }

    /**
     * On a fresh client the header bytes are 0x11 0x11 0x10 0x00 and the sequence is 00 00 00 01.
     * A 200-byte JSON payload gives a 212-byte frame. Nothing is sent if the socket is null.
     */
    private fun sendStartFrame() {
        val socket = webSocket ?: return
        val payload = buildStartPayload()
        val header = buildHeader(
            MessageType.CLIENT_FULL_REQUEST,
            MessageTypeSpecificFlags.POS_SEQUENCE,
            SerializationType.JSON,
            CompressionType.NONE
        )
        val seq = writeInt32BE(sequenceCounter)
        val payloadBytes = payload.toByteArray(Charsets.UTF_8)
        val payloadSizeBytes = writeUint32BE(payloadBytes.size)
        val combined = ByteArray(header.size + seq.size + payloadSizeBytes.size + payloadBytes.size)
        var offset = 0
        System.arraycopy(header, 0, combined, offset, header.size)
        offset += header.size
        System.arraycopy(seq, 0, combined, offset, seq.size)
        offset += seq.size
        System.arraycopy(payloadSizeBytes, 0, combined, offset, payloadSizeBytes.size)
        offset += payloadSizeBytes.size
        System.arraycopy(payloadBytes, 0, combined, offset, payloadBytes.size)
        Log.d(TAG, "sendStart seq=$sequenceCounter payloadLength=${payloadBytes.size}")
        socket.send(combined.toByteString())
        sequenceCounter += 1
    }

    /**
     * Builds {"audio":{...},"request":{...}}, with the audio fixed at 16-bit mono and the format
     * and rate taken from config.
     */
    private fun buildStartPayload(): String {
        val audio = JSONObject().apply {
            put("format", config.format)
            put("rate", config.sampleRate)
            put("bits", 16)
            put("channel", 1)
        }
        val request = JSONObject().apply {
            put("model_name", config.modelName)
            put("enable_itn", config.enableItn)
            put("enable_punc", config.enablePunc)
            put("enable_ddc", config.enableDdc)
            put("show_utterances", config.showUtterances)
            put("enable_nonstream", config.enableNonStream)
            put("result_type", "single")
        }
        val root = JSONObject().apply {
            put("audio", audio)
            put("request", request)
        }
        return root.toString()
    }

    /**
     * Reentrant with the synchronized input methods. Example: after the start frame (1) and chunks
     * 2, 3 and 4, the counter is 5. The last frame then has header byte 1 = 0x23 instead of 0x21,
     * and sequence -5, written as FF FF FF FB.
     */
    @Synchronized
    private fun sendFrame(frame: PendingFrame) {
        // With no socket the frame is silently dropped and the counter is left unchanged.
        val socket = webSocket ?: return
        val last = frame.isLast
        val messageFlags = if (last) {
            MessageTypeSpecificFlags.NEG_WITH_SEQUENCE
        } else {
            MessageTypeSpecificFlags.POS_SEQUENCE
        }
        val header = buildHeader(
            MessageType.CLIENT_AUDIO_ONLY_REQUEST,
            messageFlags,
            SerializationType.NO_SERIALIZATION,
            CompressionType.NONE
        )
        val seqValue = if (last) -sequenceCounter else sequenceCounter
        val seqBytes = writeInt32BE(seqValue)
        val payloadBytes = frame.data
        val sizeBytes = writeUint32BE(payloadBytes.size)
        val combined = ByteArray(header.size + seqBytes.size + sizeBytes.size + payloadBytes.size)
        var offset = 0
        System.arraycopy(header, 0, combined, offset, header.size)
        offset += header.size
        System.arraycopy(seqBytes, 0, combined, offset, seqBytes.size)
        offset += seqBytes.size
        System.arraycopy(sizeBytes, 0, combined, offset, sizeBytes.size)
        offset += sizeBytes.size
        if (payloadBytes.isNotEmpty()) {
            System.arraycopy(payloadBytes, 0, combined, offset, payloadBytes.size)
        }
        Log.d(TAG, "sendFrame seq=$seqValue length=${payloadBytes.size} last=$last flags=$messageFlags")
        socket.send(combined.toByteString())
        sequenceCounter += 1
        if (last) {
            // After the last frame, further input calls are dropped.
            closed = true
        }
    }

    /**
     * Parses one server frame. The header length comes from the low nibble of byte 0; for example
     * 0x11 gives 4 bytes. Flag bit 0x01 means a sequence number follows and is skipped. Bit 0x04
     * means an event code follows. Full responses then carry a payload size, and error responses
     * carry an error code and a size. Other types read no size, so the payload runs to the end of
     * the buffer.
     */
    private fun handleBinaryMessage(buffer: ByteArray) {
        // Frames shorter than a minimal header are ignored.
        if (buffer.size < 4) return
        val headerSize = (buffer[0].toInt() and 0x0F) * 4
        val messageTypeByte = buffer[1].toInt()
        val messageType = (messageTypeByte shr 4) and 0x0F
        val messageFlags = messageTypeByte and 0x0F
        val serverSerdeCompression = buffer[2].toInt()
        // The serialization nibble is not read, so JSON parsing is tried on every payload.
        val compression = serverSerdeCompression and 0x0F

        var offset = headerSize
        if (messageFlags and 0x01 != 0 && offset + 4 <= buffer.size) {
            offset += 4 // skip sequence number
        }
        var eventCode: Int? = null
        if (messageFlags and 0x04 != 0 && offset + 4 <= buffer.size) {
            eventCode = readInt32BE(buffer, offset)
            offset += 4
        }
        var payloadSize: Int? = null
        var errorCode: Int? = null
        when (messageType) {
            MessageType.SERVER_FULL_RESPONSE -> {
                if (offset + 4 <= buffer.size) {
                    payloadSize = readUint32BE(buffer, offset)
                    offset += 4
                }
            }
            MessageType.SERVER_ERROR_RESPONSE -> {
                if (offset + 4 <= buffer.size) {
                    errorCode = readInt32BE(buffer, offset)
                    offset += 4
                }
                if (offset + 4 <= buffer.size) {
                    payloadSize = readUint32BE(buffer, offset)
                    offset += 4
                }
            }
        }

        // Falls back to the rest of the buffer when no size was read or it overruns. Example:
        // offset 12 and size 100 in a 112-byte buffer give end 112.
        val end = if (payloadSize != null && offset + payloadSize <= buffer.size) {
            offset + payloadSize
        } else buffer.size
        // The offset can pass the buffer only through a large header-size nibble (up to 60 bytes),
        // which yields an empty payload.
        var payloadBytes = if (offset <= buffer.size) buffer.copyOfRange(offset, end) else ByteArray(0)
        // A failed gunzip returns the bytes unchanged, so they are then decoded as text.
        if (compression == CompressionType.GZIP && payloadBytes.isNotEmpty()) {
            payloadBytes = ungzip(payloadBytes)
        }
        val payloadText = if (payloadBytes.isNotEmpty()) String(payloadBytes, Charsets.UTF_8) else null

        var jsonPayload: JSONObject? = null
        payloadText?.let {
            // Non-JSON text leaves jsonPayload null, but payloadText is still passed on.
            jsonPayload = try { JSONObject(it) } catch (_: Throwable) { null }
        }

        when (messageType) {
            MessageType.SERVER_FULL_RESPONSE -> {
                val msgType = jsonPayload?.optString("msg_type")
                Log.d(
                    TAG,
                    "SERVER_FULL_RESPONSE flags=$messageFlags msgType=$msgType payloadSize=${payloadBytes.size}"
                )
                // The first full response counts as the start acknowledgement. Queued frames are
                // flushed before onStarted, so they reach the server ahead of any audio the
                // callback sends. A first response whose msg_type is not "started" is also
                // delivered as a message. Responses after the stream has ended or been closed,
                // such as the final result, are messages.
                if (!started && !closed) {
                    synchronized(this) {
                        started = true
                        flushPendingFrames()
                    }
                    callbacks.onStarted(jsonPayload)
                    if (msgType != "started") {
                        callbacks.onMessage(jsonPayload, payloadText)
                    }
                } else {
                    callbacks.onMessage(jsonPayload, payloadText)
                }
            }
            MessageType.SERVER_ERROR_RESPONSE -> {
                Log.e(TAG, "SERVER_ERROR_RESPONSE code=$errorCode payload=$payloadText")
                // The same text goes in as both message and raw. errorCode stays null when the
                // frame is too short to hold one.
                callbacks.onServerError(errorCode, payloadText, payloadText)
            }
            else -> {
                // Any other type, for example an event-only frame, is delivered as a plain
                // message.
                Log.d(TAG, "SERVER_MESSAGE type=$messageType flags=$messageFlags event=$eventCode")
                callbacks.onMessage(jsonPayload, payloadText)
            }
        }
        // Event codes are only logged and never reach the callbacks.
        if (eventCode != null) {
            Log.d(TAG, "server event code=$eventCode")
        }
    }

    /**
     * Runs only inside the synchronized block in handleBinaryMessage. Queued chunks get sequence
     * numbers 2, 3 and so on, in call order. A queued last frame ends the stream and sets closed.
     */
    private fun flushPendingFrames() {
        while (true) {
            val frame = pendingFrames.poll() ?: break
            Log.d(TAG, "flushing pending frame last=${frame.isLast} length=${frame.data.size}")
            sendFrame(frame)
        }
    }

    /**
     * Decompresses in 1 KB reads. On any error it returns the original input.
     */
    private fun ungzip(input: ByteArray): ByteArray {
        return try {
            GZIPInputStream(input.inputStream()).use { gis ->
                ByteArrayOutputStream().use { bos ->
                    val chunk = ByteArray(1024)
                    while (true) {
                        val read = gis.read(chunk)
                        if (read == -1) break
                        bos.write(chunk, 0, read)
                    }
                    bos.toByteArray()
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "ungzip failed: ${t.message}")
            input
        }
    }

    /**
     * Each argument is masked to four bits, and byte 3 stays zero. Example: a last audio frame
     * gives 0x11 0x23 0x00 0x00.
     */
    private fun buildHeader(messageType: Int, messageFlags: Int, serialization: Int, compression: Int): ByteArray {
        val header = ByteArray(4)
        // protocol version in the high nibble, header size of one 4-byte word in the low nibble
        header[0] = ((ProtocolVersion.V1 and 0x0F) shl 4 or 0x01).toByte()
        header[1] = ((messageType and 0x0F) shl 4 or (messageFlags and 0x0F)).toByte()
        header[2] = ((serialization and 0x0F) shl 4 or (compression and 0x0F)).toByte()
        header[3] = 0
        return header
    }

    companion object {
        /**
         * Signed big-endian encoding, so -5 becomes FF FF FF FB.
         */
        private fun writeInt32BE(value: Int): ByteArray {
            return byteArrayOf(
                ((value shr 24) and 0xFF).toByte(),
                ((value shr 16) and 0xFF).toByte(),
                ((value shr 8) and 0xFF).toByte(),
                (value and 0xFF).toByte()
            )
        }

        /**
         * Length field encoding, so 300 becomes 00 00 01 2C.
         */
        private fun writeUint32BE(value: Int): ByteArray {
            return byteArrayOf(
                ((value ushr 24) and 0xFF).toByte(),
                ((value ushr 16) and 0xFF).toByte(),
                ((value ushr 8) and 0xFF).toByte(),
                (value and 0xFF).toByte()
            )
        }

        /**
         * Reads a signed big-endian int, so FF FF FF FB gives -5.
         */
        private fun readInt32BE(bytes: ByteArray, offset: Int): Int {
            return (bytes[offset].toInt() shl 24) or
                ((bytes[offset + 1].toInt() and 0xFF) shl 16) or
                ((bytes[offset + 2].toInt() and 0xFF) shl 8) or
                (bytes[offset + 3].toInt() and 0xFF)
        }

        /**
         * Because the result is an Int, sizes of 2^31 or more come back negative.
         */
        private fun readUint32BE(bytes: ByteArray, offset: Int): Int {
            return ((bytes[offset].toInt() and 0xFF) shl 24) or
                ((bytes[offset + 1].toInt() and 0xFF) shl 16) or
                ((bytes[offset + 2].toInt() and 0xFF) shl 8) or
                (bytes[offset + 3].toInt() and 0xFF)
        }
    }
}
