/*
 * Tests PermissionHelper with a real MainActivity resumed in front of the harness's React context.
 * setUp has to run in order: the host setup comes first, then the harness's context becomes the
 * application's current context and the module map is built, and only after that does MainActivity
 * start. Runtime permission requests are settled by answer(), which hands the system dialog's
 * result to MainActivity. Settings screens are settled by calling onActivityResult on the React
 * context directly, with the request code the module used. tearDown undoes the SoLoader setup
 * after each test.
 */
package com.jalrodor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import com.facebook.soloader.SoLoader
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * PermissionHelper as JavaScript calls it, with MainActivity in front: the system's permission
 * results reach MainActivity, which hands them to the current React context's PermissionHelper.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ReactTestApplication::class, shadows = [ShadowArguments::class])
class PermissionsTest {
  /**
   * The cast holds only because ReactTestApplication is configured above; setUp needs it in order
   * to set currentContext.
   */
  private val app get() = RuntimeEnvironment.getApplication() as ReactTestApplication
  private lateinit var harness: ReactHarness
  private lateinit var activity: MainActivity
  private val helper by lazy { harness.module<PermissionHelper>("PermissionHelper") }

  @Before fun setUp() {
    // Has to come before MainActivity starts, because that activity needs SoLoader in test mode
    // and the feature flags.
    reactNativeHostSetUp(app)
    harness = ReactHarness(app)
    // MainActivity passes results to the current context's PermissionHelper, so this context must
    // be in place before the activity exists.
    app.currentContext = harness.context
    // Reading the lazy map creates and registers every module, so PermissionHelper can be found
    // once MainActivity hands on results.
    harness.modules
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    harness.resume(activity)
  }

  /**
   * Undoes the SoLoader init from reactNativeHostSetUp so the next test can init it again.
   */
  @After fun tearDown() = SoLoader.deinitForTest()


  /** The system's permission dialog answers the request MainActivity made, as Android delivers it. */
  private fun answer(granted: Boolean): Array<String> {
    // Reads the permissions MainActivity last asked for and the dialog activity that request
    // started. The result gives every name the same answer, either all granted or all denied.
    val names = shadowOf(activity).lastRequestedPermission.requestedPermissions
    val dialog = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
        IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }))
    // Returned so tests can check which permissions were requested.
    return names
  }

  @Test
  fun checkAllPermissionsReportsEachOne() {
    // Nothing is granted yet, so both recordAudio and allGranted are false.
    val all = call { helper.checkAllPermissions(it) }.map
    assertFalse(all.getBoolean("recordAudio"))
    assertFalse(all.getBoolean("allGranted"))
    // from Android 13 on, storage needs no runtime permission
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    // With audio, notifications and the battery exemption all in place, allGranted becomes true.
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    assertTrue(call { helper.checkAllPermissions(it) }.map.getBoolean("allGranted"))
  }

  @Test
  fun runtimeRequestsAreSettledByTheResultsMainActivityHandsOn() {
    val audio = TestPromise()
    // The promise stays pending until answer() delivers the dialog's result.
    helper.requestRecordAudioPermission(audio)
    assertEquals(listOf(Manifest.permission.RECORD_AUDIO), answer(granted = true).toList())
    assertEquals(true, audio.await().value)

    val notification = TestPromise()
    helper.requestNotificationPermission(notification)
    // A denial resolves false rather than rejecting.
    assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), answer(granted = false).toList())
    assertEquals(false, notification.await().value)

    // from Android 13 on, storage needs no runtime permission
    assertEquals(true, call { helper.requestStoragePermission(it) }.value)
  }

  @Test
  fun batteryWhitelistAndNotificationSettingsSettleOnReturn() {
    val battery = TestPromise()
    // The whitelist screen is started for a result, and the promise waits for it to return.
    helper.requestBatteryOptimizationWhitelist(battery)
    val whitelist = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, whitelist.intent.action)
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    // The exemption is set before the return is delivered, because the outcome is expected to be
    // read when the screen returns.
    harness.context.onActivityResult(activity, whitelist.requestCode, Activity.RESULT_OK, null)
    assertEquals(true, battery.await().value)
    // Once the app is exempt, a new request resolves true without any result being delivered.
    assertEquals(true, call { helper.requestBatteryOptimizationWhitelist(it) }.value)

    val notifications = TestPromise()
    helper.openNotificationSettings(notifications)
    val settings = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.intent.action)
    // Even a canceled return resolves true.
    harness.context.onActivityResult(activity, settings.requestCode, Activity.RESULT_CANCELED, null)
    assertEquals(true, notifications.await().value)
  }

  @Test
  fun permissionStatusAndAppSettings() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    assertTrue(call { helper.getPermissionStatus("recordAudio", it) }.map.getBoolean("granted"))
    // storage is reported as granted without any grant having been made.
    assertTrue(call { helper.getPermissionStatus("storage", it) }.map.getBoolean("granted"))
    // A name outside the known set rejects with INVALID_PERMISSION.
    assertEquals("INVALID_PERMISSION", call { helper.getPermissionStatus("camera", it) }.code)

    assertEquals(true, call { helper.openAppSettings(it) }.value)
    // The app details screen is started from the activity, and not for a result.
    val details = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
    assertEquals("package:${app.packageName}", details.dataString)
    // Destroying the host leaves no current activity, so both settings calls must then reject with
    // NO_ACTIVITY.
    harness.context.onHostDestroy()
    assertEquals("NO_ACTIVITY", call { helper.openAppSettings(it) }.code)
    assertEquals("NO_ACTIVITY", call { helper.openNotificationSettings(it) }.code)
  }
}
