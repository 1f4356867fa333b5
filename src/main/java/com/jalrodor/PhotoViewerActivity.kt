/*
 * Shows a full-screen, swipeable set of images and reports back how the viewer was left as an
 * action string and a page index. onCreate takes its options from PhotoViewerOptionsStore by the
 * token in the intent, builds the pager and the buttons, and installs a drag-to-dismiss handler.
 * dispatchTouchEvent hands every touch to that handler before the pages see it. Saving loads the
 * current image with Glide and writes a JPEG through MediaStore on a background executor, then
 * reports on the main thread. Every exit path goes through finishWithResult with lastAction and a
 * page index.
 */
package com.jalrodor

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide

import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.abs

class PhotoViewerActivity : AppCompatActivity() {

  companion object {
    /**
     * Keys shared with PhotoViewerModule: it writes the token extra and reads the action and index
     * extras in onActivityResult.
     */
    const val EXTRA_TOKEN = "viewer_token"
    const val EXTRA_ACTION = "viewer_action"
    const val EXTRA_INDEX = "viewer_index"
  }

  private lateinit var viewPager: ViewPager2
  private var options: ViewerOptions? = null
  /**
   * Starts as "closed" and becomes "saved" after any successful save, so one save makes every
   * later exit in this session report "saved", whatever page is shown.
   */
  private var lastAction = "closed"
  /**
   * A single thread runs saves one after another, off the main thread; it is shut down in
   * onDestroy.
   */
  private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

  // Drag-to-dismiss state
  private var dragStartX = 0f
  private var dragStartY = 0f
  /**
   * True from the moment a vertical drag is recognised until the gesture's UP or CANCEL.
   */
  private var isDraggingToDismiss = false
  /**
   * Stops a second finishWithResult if another UP or CANCEL arrives after the drag has already
   * dismissed the viewer.
   */
  private var isDismissing = false
  /**
   * 0.92 opacity gives (0.92 * 255).toInt() = 234 in the background color.
   */
  private var baseBackgroundAlpha = 0.92f

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val token = intent.getStringExtra(EXTRA_TOKEN)
    // pop removes the entry, so a token yields options only once; a missing or used token closes
    // the viewer at once with "closed" and index 0.
    options = PhotoViewerOptionsStore.pop(token)
    if (options == null) {
      finishWithResult("closed", 0)
      return
    }
    if (options?.enableRotate == false) {
      // The viewer is locked to portrait only when enableRotate is false; otherwise the
      // orientation is left as it is.
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    val root = FrameLayout(this)
    root.setBackgroundColor(Color.argb((baseBackgroundAlpha * 255).toInt(), 0, 0, 0))
    root.layoutParams = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    )

    viewPager = ViewPager2(this)
    viewPager.layoutParams = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    )
    // Keeps one page on each side of the current one built, so neighbours are ready when swiping.
    viewPager.offscreenPageLimit = 1
    // The adapter's callback gets a page index and ends the viewer with that index and the current
    // lastAction.
    viewPager.adapter = PhotoPagerAdapter(options!!.images) { index ->
      finishWithResult(lastAction, index)
    }
    root.addView(viewPager)

    // Close button
    val closeButton = buildIconButton(this, android.R.drawable.ic_menu_close_clear_cancel, 36, 18)
    closeButton.setOnClickListener {
      finishWithResult(lastAction, viewPager.currentItem)
    }
    val closeParams = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT,
      FrameLayout.LayoutParams.WRAP_CONTENT
    )
    closeParams.gravity = Gravity.END or Gravity.TOP
    // The top margin adds the status bar height so the button sits below where the status bar
    // would be.
    closeParams.setMargins(dp(12), dp(12) + statusBarHeight(), dp(12), 0)
    root.addView(closeButton, closeParams)

    // Save button
    if (options!!.showSaveButton) {
      val saveButton = buildIconButton(this, android.R.drawable.ic_menu_save, 40, 20)
      saveButton.setOnClickListener { saveCurrentImage() }
      val saveParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
      )
      saveParams.gravity = Gravity.END or Gravity.BOTTOM
      saveParams.setMargins(dp(12), 0, dp(12), dp(20))
      root.addView(saveButton, saveParams)
    }

    setContentView(root)
    // Runs after the adapter is set and jumps without animation. parseOptions has already clamped
    // the index to the image range.
    viewPager.setCurrentItem(options!!.index, false)

    // Drag to dismiss
    setupDragToDismiss(root)

    hideSystemBars()
  }

  /**
   * Back ends the viewer the same way as the close button, reporting the page currently shown.
   */
  override fun onBackPressed() {
    finishWithResult(lastAction, viewPager.currentItem)
  }

  private fun saveCurrentImage() {
    // After onDestroy the executor is shut down and would reject new tasks, so the save is refused
    // here instead.
    if (ioExecutor.isShutdown) {
      toast("保存失败")
      return
    }
    val opts = options ?: return
    val index = viewPager.currentItem
    // getOrNull guards against a page index outside the image list.
    val image = opts.images.getOrNull(index) ?: run {
      toast("未找到图片资源")
      return
    }
    toast("正在保存...")
    // Glide's blocking get and the MediaStore write both run here. Only the UI-thread callback
    // changes lastAction.
    ioExecutor.execute {
      val bitmap = loadBitmap(image)
      // A failed load gives a null bitmap, which counts as a failed save.
      val saved = bitmap?.let { saveBitmap(it) } ?: false
      runOnUiThread {
        if (saved) {
          lastAction = "saved"
          toast("已保存到相册")
        } else {
          toast("保存失败")
        }
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    ioExecutor.shutdownNow()
  }

  private fun setupDragToDismiss(container: ViewGroup) {
    val touchSlop = ViewConfiguration.get(this).scaledTouchSlop
    // A release counts as a dismiss only beyond 180dp of vertical travel, for example 360px at
    // density 2.
    val dismissThreshold = dp(180).toFloat()

    val touchHandler = View.OnTouchListener { _, event ->
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          dragStartX = event.rawX
          dragStartY = event.rawY
          // Each new gesture starts as undecided.
          isDraggingToDismiss = false
          return@OnTouchListener true
        }
        MotionEvent.ACTION_MOVE -> {
          val dx = event.rawX - dragStartX
          val dy = event.rawY - dragStartY
          // A gesture becomes a dismiss drag once the vertical travel passes the touch slop and
          // exceeds 1.3 times the horizontal travel. With dy 40 and dx 30, 40 > 39 qualifies.
          // Paging is turned off so the pager does not scroll as well.
          if (!isDraggingToDismiss && abs(dy) > touchSlop && abs(dy) > abs(dx) * 1.3f) {
            isDraggingToDismiss = true
            isDismissing = false
            viewPager.isUserInputEnabled = false
          }
          if (isDraggingToDismiss) {
            container.translationY = dy
            // Progress is capped at 1. At 90dp of a 180dp threshold it is 0.5, giving view alpha
            // 0.75 and background alpha 0.46.
            val progress = minOf(1f, abs(dy) / dismissThreshold)
            container.alpha = 1f - progress * 0.5f
            setBackgroundAlpha(container, baseBackgroundAlpha * (1f - progress))
          }
          return@OnTouchListener true
        }
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
          // Without a dismiss drag the release is left unconsumed, so taps and swipes reach the
          // pages.
          if (!isDraggingToDismiss) return@OnTouchListener false
          val dy = abs(event.rawY - dragStartY)
          // The distance is absolute, so dragging up or down past the threshold both dismiss.
          if (dy > dismissThreshold && !isDismissing) {
            isDismissing = true
            finishWithResult(lastAction, viewPager.currentItem)
          } else {
            // A short drag springs back over 180ms, and the full background is restored only when
            // the animation ends.
            container.animate()
              .translationY(0f)
              .alpha(1f)
              .setDuration(180L)
              .withEndAction { setBackgroundAlpha(container, baseBackgroundAlpha) }
              .start()
          }
          // Paging is turned back on whatever the outcome, so the next gesture can swipe pages
          // again.
          isDraggingToDismiss = false
          viewPager.isUserInputEnabled = true
          return@OnTouchListener true
        }
      }
      false
    }

    container.setOnTouchListener(touchHandler)
    viewPager.setOnTouchListener(touchHandler)
    // The pages consume their own touches, so dispatchTouchEvent also hands every touch over.
    dragToDismiss = { event -> touchHandler.onTouch(container, event) }
  }

  /**
   * Null until setupDragToDismiss runs, so before then, or when onCreate closed early, touches are
   * dispatched normally.
   */
  private var dragToDismiss: ((MotionEvent) -> Unit)? = null

  /**
   * Every touch passes the drag-to-dismiss handler first. Once a vertical drag starts, the pages get
   * a cancel and the rest of the gesture stays with the handler.
   */
  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    val handler = dragToDismiss ?: return super.dispatchTouchEvent(ev)
    val wasDragging = isDraggingToDismiss
    handler(ev)
    // Events that neither continue nor start a drag go to the views unchanged.
    if (!wasDragging && !isDraggingToDismiss) return super.dispatchTouchEvent(ev)
    // On the event that starts a drag, the pages get a single synthesised cancel. This event and
    // later ones in the gesture are then consumed here.
    if (!wasDragging) super.dispatchTouchEvent(MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL })
    return true
  }

  private fun setBackgroundAlpha(container: ViewGroup, alpha: Float) {
    // The value is clamped so callers may pass values outside 0..1.
    val clamped = alpha.coerceIn(0f, 1f)
    container.setBackgroundColor(Color.argb((clamped * 255).toInt(), 0, 0, 0))
  }

  private fun loadBitmap(image: ViewerImage): Bitmap? {
    val source: Any = if (image.isLocal) {
      when {
        image.uri.startsWith("file://") || image.uri.startsWith("content://") -> Uri.parse(image.uri)
        image.uri.isEmpty() -> File("/")
        else -> File(image.uri)
      }
    } else {
      image.uri
    }
    // submit().get() blocks the calling thread until the bitmap is ready, so this must run off the
    // main thread. Any failure returns null.
    return try {
      Glide.with(this)
        .asBitmap()
        .load(source)
        .submit()
        .get()
    } catch (e: Exception) {
      null
    }
  }

  private fun saveBitmap(bitmap: Bitmap): Boolean {
    // The name is made unique by the millisecond timestamp.
    val fileName = "photo_${System.currentTimeMillis()}.jpg"
    val resolver = contentResolver
    // From Q on, the image goes to Pictures/JalroDor, and IS_PENDING hides it until it is written.
    val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    } else {
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }
    val values = ContentValues().apply {
      put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
      put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/JalroDor")
        put(MediaStore.Images.Media.IS_PENDING, 1)
      }
    }
    // A null insert means no row was created, so there is nothing to clean up.
    val uri = resolver.insert(collection, values) ?: return false
    // Quality 95. A null stream, an I/O error or a failed compress gives false, and the row is
    // deleted instead of published.
    val success = try {
      resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) } ?: false
    } catch (e: IOException) {
      false
    }
    if (!success) {
      // The row created by insert is removed so no empty entry stays in the gallery.
      resolver.delete(uri, null, null)
      return false
    }
    // From Q on, clearing IS_PENDING publishes the image. Before Q, a media scanner broadcast is
    // sent for the new uri.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      values.clear()
      values.put(MediaStore.Images.Media.IS_PENDING, 0)
      resolver.update(uri, values, null, null)
    } else {
      @Suppress("DEPRECATION")
      sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
    }
    return success
  }

  /**
   * Every exit reports RESULT_OK with both extras, and the window fades out with no enter
   * animation.
   */
  private fun finishWithResult(action: String, index: Int) {
    val result = Intent()
    result.putExtra(EXTRA_ACTION, action)
    result.putExtra(EXTRA_INDEX, index)
    setResult(Activity.RESULT_OK, result)
    finish()
    overridePendingTransition(0, android.R.anim.fade_out)
  }

  private fun toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
  }

  /**
   * Size and corner radius are in dp, and a corner of half the size makes a circle (36/18 and
   * 40/20). The background alpha of 0.48 becomes 122 of 255.
   */
  private fun buildIconButton(
    context: Context,
    iconRes: Int,
    size: Int,
    cornerDp: Int,
    bgAlpha: Float = 0.48f,
    paddingDp: Int = 10
  ): ImageButton {
    val bg = GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      cornerRadius = dp(cornerDp).toFloat()
      setColor(Color.argb((bgAlpha * 255).toInt(), 0, 0, 0))
    }
    val btn = ImageButton(context)
    btn.layoutParams = FrameLayout.LayoutParams(dp(size), dp(size))
    btn.setImageResource(iconRes)
    btn.background = bg
    btn.setColorFilter(Color.WHITE)
    btn.setPadding(dp(paddingDp), dp(paddingDp), dp(paddingDp), dp(paddingDp))
    btn.scaleType = ImageView.ScaleType.FIT_CENTER
    return btn
  }

  /**
   * Converts dp to pixels, rounding to nearest: 12dp at density 2.625 gives 31.5 + 0.5, truncated
   * to 32.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

  /**
   * From R on, the insets controller hides both bars and lets a swipe show them briefly. Older
   * versions use the sticky immersive flags.
   */
  private fun hideSystemBars() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.decorView.windowInsetsController?.hide(
        WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
      )
      window.decorView.windowInsetsController?.systemBarsBehavior =
        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    } else {
      @Suppress("DEPRECATION")
      window.decorView.systemUiVisibility =
        (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
          View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }
  }

  private fun statusBarHeight(): Int {
    // Looks up the platform status bar height by name and returns 0 when the platform has no such
    // dimension.
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resourceId > 0) {
      resources.getDimensionPixelSize(resourceId)
    } else {
      0
    }
  }
}
