/*
 * Exposes a React Native method that opens PhotoViewerActivity and resolves a promise with how it
 * was closed. show parses the JS options and parks them in PhotoViewerOptionsStore under a token
 * sent in the intent. It then starts the activity for a result. onActivityResult turns the
 * activity's extras into a map with "action" and "index". Only one viewer may be open at a time,
 * which pendingPromise enforces.
 */
package com.jalrodor

import android.app.Activity
import android.content.Intent

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType

class PhotoViewerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), ActivityEventListener {

  companion object {
    /**
     * Lets onActivityResult pick out this viewer's result among the host activity's other results.
     */
    private const val REQUEST_CODE = 6546
  }

  /**
   * Non-null exactly while a viewer launched by show is awaiting its result.
   */
  private var pendingPromise: Promise? = null

  init {
    reactContext.addActivityEventListener(this)
  }

  override fun getName(): String = "PhotoViewerModule"

  @ReactMethod
  fun show(options: ReadableMap, promise: Promise) {
    if (pendingPromise != null) {
      promise.reject("viewer_in_use", "Photo viewer is already active")
      return
    }

    val parsed = parseOptions(options)
    if (parsed == null) {
      promise.reject("invalid_params", "images is required")
      return
    }

    val activity = currentActivity
    if (activity == null) {
      promise.reject("no_activity", "Unable to obtain current activity")
      return
    }

    // If the launch fails, the stored entry is popped again so it does not stay in the store.
    val token = PhotoViewerOptionsStore.store(parsed)
    val intent = Intent(activity, PhotoViewerActivity::class.java)
    intent.putExtra(PhotoViewerActivity.EXTRA_TOKEN, token)
    pendingPromise = promise
    try {
      activity.startActivityForResult(intent, REQUEST_CODE)
      activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    } catch (e: Exception) {
      pendingPromise = null
      PhotoViewerOptionsStore.pop(token)
      promise.reject("launch_failed", e)
    }
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // Results for other request codes, or with no waiting promise, are ignored.
    if (requestCode != REQUEST_CODE) return
    val promise = pendingPromise ?: return
    pendingPromise = null
    if (resultCode == Activity.RESULT_OK) {
      val map = Arguments.createMap()
      val action = data?.getStringExtra(PhotoViewerActivity.EXTRA_ACTION) ?: "closed"
      map.putString("action", action)
      map.putInt("index", data?.getIntExtra(PhotoViewerActivity.EXTRA_INDEX, 0) ?: 0)
      promise.resolve(map)
    } else {
      val map = Arguments.createMap()
      map.putString("action", "closed")
      map.putInt("index", 0)
      promise.resolve(map)
    }
  }

  override fun onNewIntent(intent: Intent) {}

  /**
   * Skips entries that are not maps or whose trimmed uri is empty, and returns null if none
   * remain. The index is clamped: with 3 images, 7 becomes 2 and -1 becomes 0.
   */
  private fun parseOptions(map: ReadableMap): ViewerOptions? {
    if (!map.hasKey("images")) return null
    val array = map.getArray("images") ?: return null
    val list = mutableListOf<ViewerImage>()
    for (i in 0 until array.size()) {
      if (array.getType(i) != ReadableType.Map) continue
      val item = array.getMap(i) ?: continue
      val uri = item.getString("uri")?.trim().orEmpty()
      if (uri.isEmpty()) continue
      val isLocal = item.getBooleanOrDefault("isLocal", false)
      list += ViewerImage(uri, isLocal)
    }
    if (list.isEmpty()) return null
    val index = map.getIntOrDefault("index", 0).coerceIn(0, list.size - 1)
    val showSaveButton = map.getBooleanOrDefault("showSaveButton", true)
    val enableRotate = map.getBooleanOrDefault("enableRotate", true)
    return ViewerOptions(list, index, showSaveButton, enableRotate)
  }
}

/**
 * A missing key or an explicit null both yield the default.
 */
private fun ReadableMap.getBooleanOrDefault(key: String, defaultValue: Boolean): Boolean {
  return if (hasKey(key) && !isNull(key)) getBoolean(key) else defaultValue
}

private fun ReadableMap.getIntOrDefault(key: String, defaultValue: Int): Int {
  return if (hasKey(key) && !isNull(key)) getInt(key) else defaultValue
}
