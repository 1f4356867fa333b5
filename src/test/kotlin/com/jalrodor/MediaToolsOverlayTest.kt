/*
 * Drives MediaModule, NativeToolsModule and OverlayModule by their JavaScript names on a
 * Robolectric device, settles each call with call and checks the promise's map, value or rejection
 * code. Between calls the test sets up device state through shadows: the notification manager,
 * package metadata, secure settings, resolvable intents and the overlay permission. Activities the
 * modules start are read back from the application shadow. ScanningMediaScanner replaces
 * MediaScannerConnection.scanFile for a single test, so that scanFile gets a content URI back.
 * JUnit builds a fresh instance for each test, so every test gets its own harness and modules.
 */
package com.jalrodor

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource
import java.io.File

/** MediaModule, NativeTools and OverlayModule, with Robolectric as the device. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ReactTestApplication::class, shadows = [ShadowArguments::class])
class MediaToolsOverlayTest {
  /**
   * A getter rather than a stored value, so it always returns the application Robolectric set up
   * for the running test.
   */
  private val app get() = RuntimeEnvironment.getApplication()
  /**
   * Built on first use, which is after Robolectric has created the application.
   */
  private val harness by lazy { ReactHarness(app) }
  /**
   * Looked up by JavaScript name and cast to the expected type; an unknown name fails in getValue.
   */
  private val media by lazy { harness.module<MediaModule>("MediaModule") }
  private val tools by lazy { harness.module<NativeToolsModule>("NativeTools") }
  private val overlay by lazy { harness.module<OverlayModule>("OverlayModule") }


  @Test
  @Config(shadows = [ScanningMediaScanner::class])
  fun scanFileStripsTheFilePrefixAndRejectsAnEmptyPath() {
    // A null mime type is passed, and the test expects audio/mp4 for this .m4a file; the uri ends
    // in 1 because the scanner shadow numbers the first path 1.
    val result = call { media.scanFile("file:///sdcard/Music/take.m4a", null, it) }.map
    assertEquals("/sdcard/Music/take.m4a", result.getString("path"))
    assertEquals("audio/mp4", result.getString("mime"))
    assertEquals("content://media/external/audio/media/1", result.getString("uri"))
    // An empty path must reject with ERROR_INVALID_FILE even though a mime type is given.
    assertEquals("ERROR_INVALID_FILE", call { media.scanFile("", "audio/mp4", it) }.code)
  }

  @Test
  fun getMetaDataReadsEveryKindOfPath() {
    val absolute = File(app.cacheDir, "a.m4a").apply { writeBytes(ByteArray(4)) }
    val relative = File(app.filesDir, "rel.m4a").apply { writeBytes(ByteArray(4)) }
    val content = Uri.parse("content://media/external/audio/media/9")
    // Metadata is registered per DataSource, so each form the module might open gets its own
    // title: the absolute path, the path under filesDir, and the content Uri. The title shows
    // which source was read.
    for ((source, title) in listOf(DataSource.toDataSource(absolute.path) to "abs", DataSource.toDataSource(relative.path) to "rel",
        DataSource.toDataSource(app, content) to "content")) {
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title)
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500")
    }
    assertEquals("abs", call { media.getMetaData(absolute.path, it) }.map.getString("title"))
    assertEquals("abs", call { media.getMetaData("file://${absolute.path}", it) }.map.getString("title"))
    // The bare name is expected to resolve under filesDir, since only rel.m4a there carries the
    // title rel.
    assertEquals("rel", call { media.getMetaData("rel.m4a", it) }.map.getString("title"))
    val fromContent = call { media.getMetaData(content.toString(), it) }.map
    assertEquals("content", fromContent.getString("title"))
    assertEquals("1500", fromContent.getString("duration"))

    // Paths with no file behind them reject, and so does the empty path; none of them resolves
    // with empty metadata.
    assertEquals("ERROR_INVALID_FILE", call { media.getMetaData("/nowhere/x.m4a", it) }.code)
    assertEquals("ERROR_INVALID_FILE", call { media.getMetaData("missing.m4a", it) }.code)
    assertEquals("ERROR_INVALID_FILE", call { media.getMetaData("", it) }.code)
  }

  @Test
  fun notificationsStateAndSettings() {
    // The NotificationManager shadow starts with notifications enabled.
    assertEquals(true, call { media.areNotificationsEnabled(it) }.map.getBoolean("enabled"))
    shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
    assertEquals(false, call { media.areNotificationsEnabled(it) }.map.getBoolean("enabled"))
    assertEquals(true, call { media.openNotificationSettings(it) }.value)
    // The intent is read from the application shadow, because no activity has been resumed in this
    // test.
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
    assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
  }

  @Test
  fun channelComesFromMetaDataElseTheBuiltInValue() {
    // With no MARKET_CHANNEL metadata the module answers its built-in value.
    assertEquals("xiaomi", call { tools.getChannel(it) }.value)
    // Rewrites the package's metadata in place; the next getChannel must read it again and not a
    // value it kept.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
      Bundle().apply { putString("MARKET_CHANNEL", "huawei") }
    assertEquals("huawei", call { tools.getChannel(it) }.value)
  }

  @Test
  fun oaidImeiAndBluetoothSettings() {
    // No activity has been resumed yet, so getOaid must reject; the test checks only that a code
    // is present.
    assertTrue(call { tools.getOaid(it) }.code != null) // no activity: unsupported
    harness.resume(Robolectric.buildActivity(Activity::class.java).setup().get())
    // Once an activity is resumed and ANDROID_ID is set, that id comes back as the OAID.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
    assertEquals("9774d56d682e549c", call { tools.getOaid(it) }.value)
    // A null ANDROID_ID makes getOaid reject with the message checked below.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, null)
    assertEquals("不支持OAID", call { tools.getOaid(it) }.message)

    // getImei rejects with this message at the SDK level the test runs on.
    assertEquals("Android 10及以上不支持获取IMEI", call { tools.getImei(it) }.message)

    // Until some activity resolves the bluetooth settings intent, opening it rejects with
    // ERROR_OPEN_SETTINGS.
    assertEquals("ERROR_OPEN_SETTINGS", call { tools.openBluetoothSettings(it) }.code)
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_BLUETOOTH_SETTINGS),
      ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Bluetooth" } })
    assertEquals(true, call { tools.openBluetoothSettings(it) }.map.getBoolean("success"))
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun overlayPermissionShowUpdateAndHide() {
    // The window manager shadow records the views that were added, so the test can find the
    // overlay.
    val windows = shadowOf(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager) as ShadowWindowManagerImpl
    assertEquals(false, call { overlay.hasPermission(it) }.value)
    // requestPermission takes no promise; without the permission it starts the overlay settings
    // screen for this package.
    overlay.requestPermission()
    val request = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.action)
    assertEquals("package:${app.packageName}", request.dataString)
    assertEquals("NO_PERMISSION", call { overlay.show("录音中", it) }.code)

    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, call { overlay.hasPermission(it) }.value)
    overlay.requestPermission()
    // Once the permission is granted, requestPermission starts nothing.
    assertEquals(null, shadowOf(app).nextStartedActivity)
    assertEquals(true, call { overlay.show("录音中", it) }.value)
    // A second show must update the overlay already shown and not add another, so single() finds
    // one view whose first child holds the latest text.
    assertEquals(true, call { overlay.show("已暂停", it) }.value)
    val shown = windows.views.single() as ViewGroup
    assertEquals("已暂停", (shown.getChildAt(0) as TextView).text.toString())
    assertEquals(true, call { overlay.hide(it) }.value)
    assertTrue(windows.views.isEmpty())
    // hide with no overlay on screen still resolves true.
    assertEquals(true, call { overlay.hide(it) }.value)
  }
}

/** The device's media scanner: it scans the file and reports its new content URI. */
@Implements(MediaScannerConnection::class)
class ScanningMediaScanner {
  companion object {
    @JvmStatic @Implementation
    fun scanFile(context: Context, paths: Array<String>, mimeTypes: Array<String>?, callback: MediaScannerConnection.OnScanCompletedListener?) {
      paths.forEachIndexed { i, path -> callback?.onScanCompleted(path, Uri.parse("content://media/external/audio/media/${i + 1}")) }
    }
  }
}
