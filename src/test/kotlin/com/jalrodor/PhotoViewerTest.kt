/*
 * Opens PhotoViewerActivity through PhotoViewerModule.show and checks how it pages, saves and
 * closes. Each outcome is read from the promise as an action and a page index. open() takes the
 * start request the module made on the host, builds the viewer from that intent and idles the main
 * looper. result() checks the viewer is finishing, then hands its result back through the React
 * context under the recorded request code. pager, page and buttons find views by their position in
 * the hierarchy, so they depend on the layout's child order. Image loading and saving can finish
 * later, so awaitDrawable and awaitToast poll the main looper for up to ten seconds.
 */
package com.jalrodor

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.github.chrisbanes.photoview.PhotoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileNotFoundException

/**
 * PhotoViewerModule.show as JavaScript calls it: Android's part is played here, starting the
 * PhotoViewerActivity the module asked for and handing its result back to the React context.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ReactTestApplication::class, shadows = [ShadowArguments::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoViewerTest {
  private val app get() = RuntimeEnvironment.getApplication()
  /**
   * Built when the test instance is constructed, so each test has its own context and module.
   */
  private val harness = ReactHarness(app)
  private val viewerModule = harness.module<PhotoViewerModule>("PhotoViewerModule")
  /**
   * A plain activity resumed as the host; the viewer's start request is read from its shadow.
   */
  private val host = Robolectric.buildActivity(Activity::class.java).setup().get().also { harness.resume(it) }

  /**
   * Writes a 40 by 30 PNG filled with one colour into cacheDir and returns the file.
   */
  private fun photo(name: String, color: Int) = File(app.cacheDir, name).apply {
    outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
  }

  private val images = JavaOnlyArrayOf(
    map("uri" to photo("a.png", Color.RED).path, "isLocal" to true),
    map("uri" to "file://" + photo("b.png", Color.BLUE).path, "isLocal" to true))

  /** show, then Android starts the viewer the module asked for. */
  private fun open(options: Map<String, Any?>): Pair<TestPromise, ActivityController<PhotoViewerActivity>> {
    val promise = TestPromise()
    // The options are flattened into key, value pairs for map().
    viewerModule.show(map(*options.toList().toTypedArray()), promise)
    val request = shadowOf(host).nextStartedActivityForResult
    val viewer = Robolectric.buildActivity(PhotoViewerActivity::class.java, request.intent).setup()
    ShadowLooper.idleMainLooper()
    // The request code is kept for result(), which must pass the same code back.
    return promise to viewer.also { viewerRequest = request.requestCode }
  }

  /**
   * Set by open and read by result; the next open overwrites it, so each result must be taken
   * before the next open.
   */
  private var viewerRequest = 0

  /** The viewer finishes; Android hands its result to the React context. */
  private fun result(viewer: ActivityController<PhotoViewerActivity>, promise: TestPromise): Pair<String?, Int> {
    val activity = viewer.get()
    // The viewer must have finished before its result is read.
    assertTrue(activity.isFinishing)
    harness.context.onActivityResult(host, viewerRequest, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
    val map = promise.await().map
    return map.getString("action") to map.getInt("index")
  }

  /**
   * The pager is the first child of the viewer's root view, and the root is the first child of the
   * content frame.
   */
  private fun pager(viewer: ActivityController<PhotoViewerActivity>) =
    (viewer.get().window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewPager2

  private fun page(viewer: ActivityController<PhotoViewerActivity>): PhotoView {
    val recycler = pager(viewer).getChildAt(0) as RecyclerView
    // ViewPager2 keeps its pages in an inner RecyclerView; the holder at the current item holds
    // the visible PhotoView, and !! fails if that page has not been laid out.
    return recycler.findViewHolderForAdapterPosition(pager(viewer).currentItem)!!.itemView as PhotoView
  }

  /**
   * The image buttons among the root's direct children, in child order; the tests treat the first
   * as close and the last as save.
   */
  private fun buttons(viewer: ActivityController<PhotoViewerActivity>) =
    (pager(viewer).parent as ViewGroup).let { root -> (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<ImageButton>() }

  private fun touch(view: View, action: Int, x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    // Down and up at the same point and time make a tap.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
  }

  private fun awaitDrawable(view: PhotoView) {
    val end = System.currentTimeMillis() + 10_000
    // Idles the main looper between checks so that posted work runs; the caller asserts
    // afterwards.
    while (view.drawable == null && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
  }

  @Test
  fun pagesLoadTheirImagesAndTheCloseButtonReportsThePage() {
    val (promise, viewer) = open(mapOf("images" to images, "index" to 1))
    assertEquals(2, pager(viewer).adapter!!.itemCount)
    assertEquals(1, pager(viewer).currentItem)
    val photo = page(viewer)
    awaitDrawable(photo)
    assertTrue(photo.drawable != null)
    // The page is expected to allow zooming up to 3.5.
    assertEquals(3.5f, photo.maximumScale)
    buttons(viewer).first().performClick()
    assertEquals("closed" to 1, result(viewer, promise))
  }

  @Test
  fun backTapAndDragDownEachClose() {
    val (back, first) = open(mapOf("images" to images))
    // A back press closes the viewer on the current page, which is 0 when no index is given.
    @Suppress("DEPRECATION") first.get().onBackPressed()
    assertEquals("closed" to 0, result(first, back))

    val (tap, second) = open(mapOf("images" to images, "index" to 1))
    val photo = page(second)
    // A tap with no movement on the photo closes the viewer.
    touch(photo, MotionEvent.ACTION_DOWN, 5f, 5f)
    touch(photo, MotionEvent.ACTION_UP, 5f, 5f)
    assertEquals("closed" to 1, result(second, tap))

    val (drag, third) = open(mapOf("images" to images))
    // The drag threshold in pixels is 180 dp times the display density.
    val threshold = 180 * app.resources.displayMetrics.density
    val screen = third.get().window.decorView
    touch(screen, MotionEvent.ACTION_DOWN, 100f, 100f)
    // A move of half the threshold shifts the pager's parent down by exactly that distance.
    touch(screen, MotionEvent.ACTION_MOVE, 100f, 100f + threshold / 2)
    assertEquals(threshold / 2, (pager(third).parent as View).translationY)
    // The finger ends threshold + 20 px below where it started, which is past the threshold, so
    // lifting closes the viewer.
    touch(screen, MotionEvent.ACTION_MOVE, 100f, 120f + threshold)
    touch(screen, MotionEvent.ACTION_UP, 100f, 120f + threshold)
    assertEquals("closed" to 0, result(third, drag))
  }

  @Test
  fun saveWritesAJpegToTheGalleryAndTheCloseReportsSaved() {
    // Registered under the media authority, so MediaStore inserts reach this provider.
    val gallery = Robolectric.buildContentProvider(GalleryProvider::class.java)
      .create(ProviderInfo().apply { authority = "media" }).get()
    val (promise, viewer) = open(mapOf("images" to images, "showSaveButton" to true))
    // The last button saves, and the outcome is announced by a toast.
    buttons(viewer).last().performClick()
    awaitToast("已保存到相册")
    val jpeg = gallery.saved.single().readBytes()
    // A JPEG starts with the bytes 0xFF 0xD8; masking with 0xFF reads them as unsigned values.
    assertEquals(0xFF, jpeg[0].toInt() and 0xFF)
    assertEquals(0xD8, jpeg[1].toInt() and 0xFF)
    assertEquals("image/jpeg", gallery.rows.single().getAsString("mime_type"))

    // the gallery can't be written: the save fails and leaves no row
    gallery.full = true
    // With full set, opening the new row throws, and the module is expected to delete that row
    // again, leaving only the first one.
    buttons(viewer).last().performClick()
    awaitToast("保存失败")
    assertEquals(1, gallery.rows.size)
    buttons(viewer).first().performClick()
    // Because a save happened during the session, closing reports the action saved.
    assertEquals("saved" to 0, result(viewer, promise))
  }

  private fun awaitToast(text: String) {
    val end = System.currentTimeMillis() + 10_000
    // Polls until the latest toast shows the text or ten seconds pass; the assert then reports
    // whatever toast was shown.
    while (ShadowToast.getTextOfLatestToast() != text && System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper(); Thread.sleep(10)
    }
    assertEquals(text, ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun invalidOptionsBusyViewerAndNoActivityReject() {
    // Options without an images array reject with invalid_params.
    assertEquals("invalid_params", TestPromise().also { viewerModule.show(map(), it) }.await().code)
    assertEquals("invalid_params", TestPromise().also {
      // A blank uri is invalid too.
      viewerModule.show(map("images" to JavaOnlyArrayOf(map("uri" to "  "))), it)
    }.await().code)

    val (pending, viewer) = open(mapOf("images" to images, "index" to 9))
    assertEquals(1, pager(viewer).currentItem) // the index is clamped to the last page
    // While one viewer is pending, a second show rejects with viewer_in_use.
    assertEquals("viewer_in_use", TestPromise().also { viewerModule.show(map("images" to images), it) }.await().code)
    buttons(viewer).first().performClick()
    result(viewer, pending)

    harness.context.onHostDestroy()
    // Once the host is destroyed there is no activity to start the viewer from.
    assertEquals("no_activity", TestPromise().also { viewerModule.show(map("images" to images), it) }.await().code)
  }
}

/**
 * Builds a JavaOnlyArray from the given items, here maps of image options.
 */
private fun JavaOnlyArrayOf(vararg maps: Any) = com.facebook.react.bridge.JavaOnlyArray.of(*maps)

/** The device's media provider: keeps each inserted image as a file. */
class GalleryProvider : ContentProvider() {
  // Each insert adds one row and one file, so the n-th insert returns id n, and openFile and
  // delete turn that id back into index n - 1.
  val rows = mutableListOf<ContentValues>()
  val saved = mutableListOf<File>()
  // Set by the test and read in openFile, which may run on another thread.
  @Volatile var full = false

  override fun onCreate() = true

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    rows += ContentValues(values)
    // An empty file is created so that openFile has something to open for writing.
    saved += File(context!!.cacheDir, "gallery-${rows.size}.jpg").apply { createNewFile() }
    return Uri.withAppendedPath(uri, rows.size.toString())
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    if (full) throw FileNotFoundException("No space left on device") else ParcelFileDescriptor.open(saved[uri.lastPathSegment!!.toInt() - 1], ParcelFileDescriptor.parseMode(mode))

  // update reports one row changed without storing anything.
  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 1
  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
  override fun getType(uri: Uri): String = "image/jpeg"
  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
    // Removes only the row; its file stays in saved.
    rows.removeAt(uri.lastPathSegment!!.toInt() - 1)
    return 1
  }
}
