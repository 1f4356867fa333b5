/*
 * Keeps at most one live Doubao WebSocket client for the React Native side and relays its events
 * to JavaScript. startSession force-stops any previous client, builds a new one whose callbacks
 * turn socket events into device events named "DoubaoASR::<event>", connects it, and only then
 * stores it. The isSessionActive flag is set when the server reports the session started. It is
 * cleared on close, failure, stopSession and finishStream. Events reach JavaScript only after
 * initialize has stored a context, and they are always emitted on the main looper.
 */
package com.jalrodor.asr

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * 通过原生模块建立 WebSocket 连接，并将事件传递给前端。
 */
object DoubaoAsrManager {

    private const val LOG_VERBOSE = false
    /**
     * Joined to the event name with "::", so the onMessage callback is emitted as
     * "DoubaoASR::onMessage".
     */
    private const val EVENT_PREFIX = "DoubaoASR"

    /**
     * Volatile because feedPcmChunk and finishStream read it without the lock that startSession
     * and stopSession hold when they change it.
     */
    @Volatile private var client: DoubaoWebSocketClient? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Null until initialize runs; while null, sendEvent drops every event without logging.
     */
    @Volatile private var reactContext: ReactApplicationContext? = null
    /**
     * True only from the server's started callback until close, failure, stopSession or
     * finishStream clears it.
     */
    private val isSessionActive = AtomicBoolean(false)

    /**
     * Must run before a session starts, or that session's events never reach JavaScript.
     */
    fun initialize(context: ReactApplicationContext) {
        reactContext = context
    }

    /**
     * Shares the object lock with stopSession, so a new session cannot interleave with the
     * teardown of the old one.
     */
    @Synchronized
    fun startSession(config: DoubaoAsrConfig) {
        Log.d(TAG, "startSession called")
        // force = true closes the previous client without calling its finishStream first.
        stopSession(force = true)
        Log.d(TAG, "starting new DoubaoWebSocketClient with config=$config")
        val wsClient = DoubaoWebSocketClient(
            config,
            object : DoubaoWebSocketClient.Callbacks {
                override fun onOpen(connectId: String) {
                    Log.d(TAG, "WebSocket onOpen connectId=$connectId")
                    sendEvent(
                        "onOpen",
                        Arguments.createMap().apply {
                            putString("connectId", connectId)
                        }
                    )
                }

                // The flag is set before the event is posted, so JavaScript that calls isActive
                // when onStarted arrives already sees true.
                override fun onStarted(payload: JSONObject?) {
                    isSessionActive.set(true)
                    Log.d(TAG, "WebSocket started payload=$payload")
                    sendEvent("onStarted", jsonToWritable(payload))
                }

                // Either part may be absent, and absent parts are left out of the map rather than
                // stored as null.
                override fun onMessage(payload: JSONObject?, rawText: String?) {
                    Log.v(TAG, "WebSocket message payload=$payload raw=$rawText")
                    sendEvent(
                        "onMessage",
                        Arguments.createMap().apply {
                            if (payload != null) {
                                putMap("payload", jsonToWritable(payload))
                            }
                            if (rawText != null) {
                                putString("raw", rawText)
                            }
                        }
                    )
                }

                // Surfaces to JavaScript as "onError"; a null code and a null or empty message or
                // raw text are omitted.
                override fun onServerError(code: Int?, message: String?, raw: String?) {
                    Log.e(TAG, "WebSocket server error code=$code message=$message")
                    sendEvent(
                        "onError",
                        Arguments.createMap().apply {
                            if (code != null) {
                                putInt("code", code)
                            }
                            if (!message.isNullOrEmpty()) {
                                putString("message", message)
                            }
                            if (!raw.isNullOrEmpty()) {
                                putString("raw", raw)
                            }
                        }
                    )
                }

                override fun onClosed(code: Int, reason: String) {
                    isSessionActive.set(false)
                    Log.d(TAG, "WebSocket closed code=$code reason=$reason")
                    sendEvent(
                        "onClose",
                        Arguments.createMap().apply {
                            putInt("code", code)
                            if (!reason.isNullOrEmpty()) {
                                putString("reason", reason)
                            }
                        }
                    )
                }

                // The message falls back to "unknown". The HTTP code and reason are added only
                // when a response came with the failure.
                override fun onFailure(t: Throwable, response: Response?) {
                    isSessionActive.set(false)
                    Log.e(TAG, "WebSocket failure", t)
                    sendEvent(
                        "onFailure",
                        Arguments.createMap().apply {
                            putString("message", t.message ?: "unknown")
                            putString("stack", Log.getStackTraceString(t))
                            if (response != null) {
                                putInt("code", response.code)
                                putString("reason", response.message)
                            }
                        }
                    )
                }
            }
        )

        // The client is stored only after connect returns, so audio fed before that finds a null
        // client and is dropped.
        wsClient.connect()
        client = wsClient
    }

    @Synchronized
    fun stopSession(force: Boolean = false) {
        // With no client it returns at once and leaves isSessionActive untouched.
        val current = client ?: return
        // A graceful stop calls finishStream first, and any error is logged and swallowed so that
        // close still runs.
        if (!force) {
            try {
                current.finishStream()
            } catch (t: Throwable) {
                Log.w(TAG, "finishStream error: ${t.message}")
            }
        }
        try {
            current.close()
        } catch (t: Throwable) {
            Log.w(TAG, "close error: ${t.message}")
        }
        // Cleared even if close threw, so the next startSession never reuses a broken client.
        client = null
        isSessionActive.set(false)
    }

    /**
     * Not synchronized, and the client is kept, so later server messages and the close event still
     * reach JavaScript; only the active flag drops.
     */
    fun finishStream() {
        Log.d(TAG, "finishStream called")
        client?.finishStream()
        isSessionActive.set(false)
    }

    fun isActive(): Boolean {
        return isSessionActive.get()
    }

    /**
     * A null params is passed through as-is, which is what onStarted sends when its payload is
     * null.
     */
    private fun sendEvent(event: String, params: WritableMap?) {
        val context = reactContext ?: return
        if (!context.hasActiveCatalystInstance()) {
            Log.w(TAG, "React instance not active, drop event $event")
            return
        }
        // The emit runs later on the main thread. A failure there is only logged and never reaches
        // the socket callback that raised the event.
        mainHandler.post {
            try {
                context
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit("$EVENT_PREFIX::$event", params)
            } catch (t: Throwable) {
                Log.e(TAG, "emit event error", t)
            }
        }
    }

    /**
     * Converts recursively and returns null for a null input. Long values become doubles because
     * the map has no long type, so 5000000000L arrives as 5.0E9. JSONObject.NULL and other types
     * fall through to their toString, which gives the string "null" for JSONObject.NULL.
     */
    private fun jsonToWritable(json: JSONObject?): WritableMap? {
        if (json == null) {
            return null
        }
        val map = Arguments.createMap()
        val iterator = json.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            when (val value = json.get(key)) {
                is JSONObject -> map.putMap(key, jsonToWritable(value))
                is JSONArray -> map.putArray(key, jsonArrayToWritable(value))
                is String -> map.putString(key, value)
                is Int -> map.putInt(key, value)
                is Long -> map.putDouble(key, value.toDouble())
                is Double -> map.putDouble(key, value)
                is Float -> map.putDouble(key, value.toDouble())
                is Boolean -> map.putBoolean(key, value)
                else -> map.putString(key, value.toString())
            }
        }
        return map
    }

    /**
     * Uses the same type mapping as jsonToWritable, applied by index so the element order is kept.
     */
    private fun jsonArrayToWritable(array: JSONArray): WritableArray {
        val result = Arguments.createArray()
        for (index in 0 until array.length()) {
            when (val value = array.get(index)) {
                is JSONObject -> result.pushMap(jsonToWritable(value))
                is JSONArray -> result.pushArray(jsonArrayToWritable(value))
                is String -> result.pushString(value)
                is Int -> result.pushInt(value)
                is Long -> result.pushDouble(value.toDouble())
                is Double -> result.pushDouble(value)
                is Float -> result.pushDouble(value.toDouble())
                is Boolean -> result.pushBoolean(value)
                else -> result.pushString(value.toString())
            }
        }
        return result
    }

    /**
     * Forwards a PCM chunk to the current session's client, which copies the first length bytes.
     */
    fun feedPcmChunk(data: ByteArray, length: Int) {
        // Does nothing when no session client exists.
        client?.sendAudioChunk(data, length)
    }
}
