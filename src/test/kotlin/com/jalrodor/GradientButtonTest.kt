/*
 * Finds the RNGRadientFAButton manager among those the package creates, makes views through it and
 * applies props the way React Native does, through a ReactStylesDiffMap. Each view is then
 * measured, laid out and drawn into an ARGB bitmap whose pixels are sampled. The xhdpi qualifier
 * sets the density to 2, so dp props turn into predictable pixel sizes, and native graphics mode
 * makes the drawing produce real pixels.
 */
package com.jalrodor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.DisplayMetricsHolder
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.jalrodor.fab.GradientFabView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The RNGRadientFAButton view as React Native creates it and sets its props. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ReactTestApplication::class, shadows = [ShadowArguments::class], qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GradientButtonTest {
  private val harness = ReactHarness(RuntimeEnvironment.getApplication())

  @Suppress("UNCHECKED_CAST")
  private val manager = RNModulePackage().createViewManagers(harness.context)
    .single { it.name == "RNGRadientFAButton" } as ViewManager<GradientFabView, *>

  private fun create(): GradientFabView {
    // the host's part: React Native reads the screen's metrics when its instance starts
    DisplayMetricsHolder.initDisplayMetrics(harness.context)
    // View tag 1 in a themed context, with null for the remaining arguments.
    return manager.createView(1, ThemedReactContext(harness.context, harness.context), null, null, null)
  }

  private fun props(vararg pairs: Pair<String, Any?>) = ReactStylesDiffMap(map(*pairs))

  private fun render(view: GradientFabView): Bitmap {
    // UNSPECIFIED lets the view choose its own size from its props.
    view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
    view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
  }

  @Test
  fun propsReachTheViewInPixelsAndItDrawsTheGradient() {
    val view = create()
    manager.updateProperties(view, props("colors" to JavaOnlyArray.of("#FF0000", "#00FF00", "#0000FF"),
      "shadowColors" to JavaOnlyArray.of("#80000000"), "size" to 40.0, "shadowRadius" to 10.0))
    val bitmap = render(view)
    // xhdpi: 40 dp + 2 x 10 dp = 60 dp = 120 px
    assertEquals(120, view.measuredWidth)
    // Row 60 is the vertical middle. x = 22 lies just inside the 20 px shadow inset (10 dp x 2),
    // and x = 97 just inside the right inset at 100, so they sample the first and last gradient
    // colours.
    val left = bitmap.getPixel(22, 60)
    val right = bitmap.getPixel(97, 60)
    assertTrue("left ${Integer.toHexString(left)}", Color.red(left) > 200 && Color.blue(left) < 60)
    assertTrue("right ${Integer.toHexString(right)}", Color.blue(right) > 200 && Color.red(right) < 60)
    // The corner lies outside the drawn shape and stays fully transparent.
    assertEquals(0, Color.alpha(bitmap.getPixel(0, 0)))
  }

  @Test
  fun nullColorsKeepTheOldOnesAndABadColorThrows() {
    val view = create()
    manager.updateProperties(view, props("colors" to JavaOnlyArray.of("#FF0000", "#FF0000"), "size" to 40.0, "shadowRadius" to 0.0))
    // A null colors prop keeps the previous red colours. With 40 dp and no shadow the view is 80
    // px wide, so (40, 40) is its centre.
    manager.updateProperties(view, props("colors" to null))
    assertTrue(Color.red(render(view).getPixel(40, 40)) > 200)
    // A colour string that cannot be parsed makes updateProperties throw.
    assertThrows(Exception::class.java) {
      manager.updateProperties(view, props("colors" to JavaOnlyArray.of("red-ish", "#000000")))
    }
  }
}
