/*
 * Draws a circular button filled with a left-to-right linear gradient, over a radial-gradient halo
 * that reaches shadowRadius beyond the button edge. The setters store colors and pixel sizes.
 * Color changes only redraw, while size changes trigger a new measure pass, because onMeasure
 * sizes the view as the button plus the halo on both sides. onDraw centers both circles in
 * whatever size the parent finally grants.
 */
package com.jalrodor.fab

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

class GradientFabView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

  private val density = context.resources.displayMetrics.density
  private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val buttonPaint = Paint(Paint.ANTI_ALIAS_FLAG)

  private var startColor: Int = Color.parseColor("#8D6EFF")
  private var endColor: Int = Color.parseColor("#3065F5")
  private var shadowStartColor: Int = Color.parseColor("#663065F5")
  private var shadowEndColor: Int = Color.TRANSPARENT

  private var buttonSizePx: Float = 50f * density
  private var shadowRadius: Float = 12f * density

  fun setColors(colors: IntArray) {
    // Fewer than two colors are ignored, and with more than two only the first and last are used.
    if (colors.size >= 2) {
      startColor = colors.first()
      endColor = colors.last()
      invalidate()
    }
  }

  fun setShadowColors(colors: IntArray) {
    if (colors.isNotEmpty()) {
      shadowStartColor = colors.first()
      // A single color fades to transparent at the halo edge.
      shadowEndColor = if (colors.size > 1) colors.last() else Color.TRANSPARENT
      invalidate()
    }
  }

  fun setButtonSize(sizePx: Float) {
    buttonSizePx = sizePx
    requestLayout()
  }

  /**
   * The measured size includes the shadow, so this also needs requestLayout.
   */
  fun setShadowRadius(radiusPx: Float) {
    shadowRadius = radiusPx
    requestLayout()
    invalidate()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // E.g. a 50 px button with a 12 px shadow asks for 74 px square, and resolveSize may shrink
    // this under an AT_MOST or EXACTLY spec.
    val totalSize = (buttonSizePx + shadowRadius * 2f).toInt()
    val measuredWidth = resolveSize(totalSize, widthMeasureSpec)
    val measuredHeight = resolveSize(totalSize, heightMeasureSpec)
    setMeasuredDimension(measuredWidth, measuredHeight)
  }

  override fun onDraw(canvas: Canvas) {
    val cx = width / 2f
    val cy = height / 2f
    val buttonRadius = buttonSizePx / 2f
    val shadowRadiusTotal = buttonRadius + shadowRadius

    // The shaders are rebuilt on every draw because the center and radii depend on the current
    // width and height.
    val shadowGradient = RadialGradient(
      cx,
      cy,
      shadowRadiusTotal,
      shadowStartColor,
      shadowEndColor,
      Shader.TileMode.CLAMP
    )
    shadowPaint.shader = shadowGradient
    canvas.drawCircle(cx, cy, shadowRadiusTotal, shadowPaint)

    val buttonGradient = LinearGradient(
      cx - buttonRadius,
      cy,
      cx + buttonRadius,
      cy,
      startColor,
      endColor,
      Shader.TileMode.CLAMP
    )
    buttonPaint.shader = buttonGradient
    canvas.drawCircle(cx, cy, buttonRadius, buttonPaint)
  }
}
