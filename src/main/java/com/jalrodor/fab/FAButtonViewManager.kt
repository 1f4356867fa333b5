/*
 * Bridges a React Native view to GradientFabView: React creates one view per component instance,
 * then each prop setter converts JS values (color strings, dp floats) into the int colors and
 * pixel sizes the view expects and passes them on.
 */
package com.jalrodor.fab

import android.graphics.Color
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.PixelUtil
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class FAButtonViewManager : SimpleViewManager<GradientFabView>() {

  override fun getName(): String = REACT_CLASS

  override fun createViewInstance(reactContext: ThemedReactContext): GradientFabView {
    return GradientFabView(reactContext)
  }

  @ReactProp(name = "colors")
  fun setColors(view: GradientFabView, colors: ReadableArray?) {
    // A null array leaves the view's current colors untouched rather than resetting them.
    if (colors == null) return
    // Entries are parsed in order, and a string Color.parseColor cannot read makes it throw
    // IllegalArgumentException.
    val parsed = IntArray(colors.size()) { index ->
      parseColor(colors.getString(index))
    }
    view.setColors(parsed)
  }

  @ReactProp(name = "shadowColors")
  fun setShadowColors(view: GradientFabView, colors: ReadableArray?) {
    if (colors == null) return
    val parsed = IntArray(colors.size()) { index ->
      parseColor(colors.getString(index))
    }
    view.setShadowColors(parsed)
  }

  @ReactProp(name = "size", defaultFloat = 100f)
  fun setSize(view: GradientFabView, size: Float) {
    // Converts dp to px using the device density, e.g. 100 dp becomes 300 px at density 3.
    val pixelSize = PixelUtil.toPixelFromDIP(size)
    view.setButtonSize(pixelSize)
  }

  @ReactProp(name = "shadowRadius", defaultFloat = 12f)
  fun setShadowRadius(view: GradientFabView, radius: Float) {
    val pixelRadius = PixelUtil.toPixelFromDIP(radius)
    view.setShadowRadius(pixelRadius)
  }

  private fun parseColor(value: String?): Int =
    if (value.isNullOrEmpty()) Color.TRANSPARENT else Color.parseColor(value)

  companion object {
    const val REACT_CLASS = "RNGRadientFAButton"
  }
}
