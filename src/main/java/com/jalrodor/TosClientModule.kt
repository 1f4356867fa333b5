/*
 * Exposes a TOS object-storage client to JavaScript. init builds a single client from endpoint,
 * region and keys, and uploadFile then sends a local file to a bucket on a background thread. When
 * the upload finishes, the promise is settled with the result's bucket, key, ETag and related
 * fields. init must resolve first, because uploadFile rejects otherwise. While bytes move,
 * progress maps go through sendEvent, which throttles them into "progress" device events for JS
 * listeners.
 */
package com.jalrodor

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.volcengine.tos.TOSV2
import com.volcengine.tos.TOSV2ClientBuilder
import com.volcengine.tos.TosException
import com.volcengine.tos.comm.event.DataTransferListener
import com.volcengine.tos.comm.event.DataTransferType
import com.volcengine.tos.comm.event.UploadEventType
import com.volcengine.tos.model.`object`.UploadEvent
import com.volcengine.tos.model.`object`.UploadEventListener
import com.volcengine.tos.model.`object`.UploadFileV2Input
import com.volcengine.tos.model.`object`.UploadFileV2Output

class TosClientModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * Minimum gap in milliseconds between two emitted progress events.
   */
  private val THROTTLE_INTERVAL = 2000L
  private var isInitialized = false
  private var tosClient: TOSV2? = null
  /**
   * Time of the last emit. Starting at 0 lets the first progress event through, since wall-clock
   * millis far exceed 2000.
   */
  private var lastEmitTime = 0L

  override fun getName(): String {
    return "TosClient"
  }

  @ReactMethod
  fun init(endpoint: String, region: String, accessKey: String, secretKey: String, promise: Promise) {
    try {
      // Once built, the client is kept. A later init resolves true without using its arguments, so
      // new credentials are ignored.
      if (isInitialized) {
        promise.resolve(true)
        return
      }

      tosClient = TOSV2ClientBuilder().build(region, endpoint, accessKey, secretKey)
      isInitialized = true

      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("TOS_INIT_ERROR", "Failed to initialize TOS client: ${e.message}", e)
    }
  }

  @ReactMethod
  fun uploadFile(bucketName: String, objectKey: String, filePath: String, promise: Promise) {
    if (!isInitialized || tosClient == null) {
      promise.reject("TOS_NOT_INITIALIZED", "TOS client not initialized. Call init() first.")
      return
    }

    // The SDK upload call blocks until it is done, so it runs on its own thread and the bridge
    // call returns at once. The promise is settled from that thread.
    Thread {
      try {
        // Only the outcome of completing a multipart upload is logged; this listener sends nothing
        // to JS.
        val listener = UploadEventListener { event: UploadEvent ->
          if (event.uploadEventType == UploadEventType.UploadEventCompleteMultipartUploadSucceed) {
            Log.i("uploadFile", "event change, completeMultipartUpload succeed")
          }

          if (event.uploadEventType == UploadEventType.UploadEventCompleteMultipartUploadFailed) {
            Log.i("uploadFile", "event change, completeMultipartUpload failed")
          }
        }

        val dataTransferListener = DataTransferListener { status ->
          when (status.type) {
            DataTransferType.DATA_TRANSFER_STARTED -> {}
            // Only read/write progress reaches JS. Byte counts are stored as doubles, matching JS
            // numbers.
            DataTransferType.DATA_TRANSFER_RW -> {
              val progressParams = Arguments.createMap()
              progressParams.putDouble("consumedBytes", status.consumedBytes.toDouble())
              progressParams.putDouble("totalBytes", status.totalBytes.toDouble())
              sendEvent("progress", progressParams)
            }
            DataTransferType.DATA_TRANSFER_SUCCEED -> {}
            DataTransferType.DATA_TRANSFER_FAILED -> {}
            else -> {}
          }
        }

        // Sets 5 MiB parts (5,242,880 bytes) uploaded by up to 4 tasks, with checkpointing on. For
        // example, a 12 MiB file gives three parts, the last one 2 MiB.
        val uploadFileV2Input = UploadFileV2Input()
          .setBucket(bucketName)
          .setKey(objectKey)
          .setFilePath(filePath)
          .setEnableCheckpoint(true)
          .setTaskNum(4)
          .setPartSize((5 * 1024 * 1024).toLong())
          .setUploadEventListener(listener)
          .setDataTransferListener(dataTransferListener)

        val uploadFileOutput: UploadFileV2Output = tosClient!!.uploadFile(uploadFileV2Input)

        Log.i("uploadFile", "uploadFile succeed, $uploadFileOutput")

        // Only HTTP 200 counts as success. Any other status rejects with code uploadException and
        // the status number.
        if (uploadFileOutput.getRequestInfo().getStatusCode() == 200) {
          val resultParams = Arguments.createMap()
          resultParams.putString("type", "success")
          resultParams.putString("bucket", uploadFileOutput.getBucket())
          resultParams.putString("key", uploadFileOutput.getKey())
          resultParams.putString("uploadID", uploadFileOutput.getUploadID())
          resultParams.putString("etag", uploadFileOutput.getEtag())
          resultParams.putString("location", uploadFileOutput.getLocation())
          resultParams.putString("hashCrc64ecma", uploadFileOutput.getHashCrc64ecma())
          promise.resolve(resultParams)
        } else {
          promise.reject("uploadException", "uploadFile failed: ${uploadFileOutput.getRequestInfo().getStatusCode()}")
        }
      } catch (e: TosException) {
        Log.e("TosException","uploadFile failed")
        promise.reject("TOS_UPLOAD_ERROR", "Upload failed: ${e.message}", e)
        e.printStackTrace()
      }
    }.start()
  }

  // Emits at most one event per THROTTLE_INTERVAL; events in between are dropped
  fun sendEvent(eventName: String, params: WritableMap) {
    val currentTime = System.currentTimeMillis()
    // The comparison is strict. After an emit at 10,000 ms, calls at 11,500 and 12,000 are dropped
    // and one at 12,001 goes out.
    if (currentTime - lastEmitTime > THROTTLE_INTERVAL) {  
      // The emit is posted to the UI queue thread, while lastEmitTime is updated right away on the
      // calling thread.
      reactApplicationContext.runOnUiQueueThread {
        reactApplicationContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit(eventName, params)
      }
      lastEmitTime = currentTime
    }
  }

  /**
   * Empty handlers that let a JS NativeEventEmitter subscribe; events are sent whatever the
   * listener count.
   */
  @ReactMethod
  fun addListener(eventName: String) {
  }

  @ReactMethod
  fun removeListeners(count: Int) {
  }
}
