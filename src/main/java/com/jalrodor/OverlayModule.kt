/*
 * Shows a single non-focusable banner above other apps: a translucent rounded box across the top
 * of the screen with centered bold white text, removed on request. The WindowManager, container,
 * text view and isShown flag are shared between show and hide. show adds the view only once and
 * later calls just swap the text, while hide detaches it and clears the state. Showing needs the
 * draw-over-other-apps permission, checked with hasPermission and requested with
 * requestPermission.
 */
package com.jalrodor

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class OverlayModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  private var wm: WindowManager? = null
  private var container: FrameLayout? = null
  private var textView: TextView? = null
  /**
   * True only between a successful addView in show and the removal in hide; it decides whether
   * show builds a new view or updates the text.
   */
  private var isShown = false

  override fun getName(): String = "OverlayModule"

  @ReactMethod
  fun hasPermission(promise: Promise) {
    val granted = Settings.canDrawOverlays(reactContext)
    promise.resolve(granted)
  }

  @ReactMethod
  fun requestPermission() {
    if (!Settings.canDrawOverlays(reactContext)) {
      val intent = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:" + reactContext.packageName)
      ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactContext.startActivity(intent)
    }
  }

  @ReactMethod
  fun show(message: String, promise: Promise) {
    try {
      // Checked on every call because the permission can be revoked while the app runs.
      if (!Settings.canDrawOverlays(reactContext)) {
        promise.reject("NO_PERMISSION", "Overlay permission not granted")
        return
      }
      if (isShown) {
        // update message
        textView?.text = message
        promise.resolve(true)
        return
      }

      wm = reactContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      val type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY

      // Full width and 100 dp high, e.g. 300 px at density 3.0; the flags keep the overlay from
      // taking focus and let touches outside it reach the windows behind.
      val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        dp(100f),
        type,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
          WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
          WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT
      ).apply {
        gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
      }

      val layout = FrameLayout(reactContext)
      val bg = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dp(8f).toFloat()
        // ARGB with alpha 0x80, about half opaque.
        setColor(0x80000000.toInt()) // translucent black
      }
      layout.background = bg
      layout.setPadding(dp(12f), 0, dp(12f), 0)

      container = layout

      val tv = TextView(reactContext).apply {
        setTextColor(0xFFFFFFFF.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        typeface = Typeface.DEFAULT_BOLD
        text = message
        gravity = Gravity.CENTER
        layoutParams = FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
        )
      }
      textView = tv
      container?.addView(tv)
      wm?.addView(layout, params)
      // Set only after addView succeeds, so a throw leaves isShown false and a later show tries
      // again.
      isShown = true
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("SHOW_FAILED", e)
    }
  }

  @ReactMethod
  fun hide(promise: Promise) {
    try {
      if (isShown) {
        // Removing the container takes the text view with it; wm stays set and is reassigned by
        // the next show.
        container?.let { wm?.removeView(it) }
        container = null
        textView = null
        isShown = false
      }
      // Resolves true even when nothing was shown, so repeated hides succeed.
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("HIDE_FAILED", e)
    }
  }

  private fun dp(v: Float): Int {
    val metrics: DisplayMetrics = reactContext.resources.displayMetrics
    // Converts dp to pixels and truncates, e.g. 12 dp at density 1.33 gives 15.96, returned as 15.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, metrics).toInt()
  }
}
