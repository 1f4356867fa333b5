/*
 * Tests AliPayModule and APKInstallerModule through ReactHarness; each call is settled with a
 * TestPromise and waited on by await. Payment tests resume a plain activity first. The unpaid
 * answer comes from PayTask without a shadow, while PaidPayTask replaces payV2 to give a paid
 * answer. Installer tests set the install-unknown-apps permission through the package manager
 * shadow, then read the started intent from the application shadow.
 */
package com.jalrodor

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import com.alipay.sdk.app.PayTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * Only ShadowArguments applies to every test; PaidPayTask is added for a single test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class PaymentAndInstallerTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private val harness by lazy { ReactHarness(app) }

  @Test
  fun payResolvesTheClientsUnpaidAnswer() {
    harness.resume(Robolectric.buildActivity(Activity::class.java).setup().get())
    val promise = TestPromise()
    harness.module<AliPayModule>("AliPay").pay("app_id=1&biz_content=x", promise)
    // With PayTask left unshadowed, the test expects resultStatus 6001.
    assertEquals("6001", promise.await().map.getString("resultStatus"))
  }

  @Test
  @Config(shadows = [PaidPayTask::class])
  fun payResolvesAPaidAnswerAsTheClientGivesIt() {
    harness.resume(Robolectric.buildActivity(Activity::class.java).setup().get())
    val promise = TestPromise()
    // The order string goes to payV2, whose shadow ignores it and answers 9000.
    harness.module<AliPayModule>("AliPay").pay("order", promise)
    assertEquals("9000", promise.await().map.getString("resultStatus"))
  }

  @Test
  fun payWithoutActivityRejects() {
    val promise = TestPromise()
    // No activity has been resumed, so pay must reject with NO_ACTIVITY.
    harness.module<AliPayModule>("AliPay").pay("order", promise)
    assertEquals("NO_ACTIVITY", promise.await().code)
  }

  @Test
  fun installApkStartsTheInstallerForAContentUri() {
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    // The file under filesDir is expected to be shared as files/update.apk under the
    // com.jalrodor.android.provider authority.
    val apk = File(app.filesDir, "update.apk").apply { writeBytes(byteArrayOf(0x50, 0x4B)) }
    val promise = TestPromise()
    harness.module<APKInstallerModule>("APKInstaller").installApk(apk.path, promise)
    assertEquals(true, promise.await().value)
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("application/vnd.android.package-archive", intent.type)
    assertEquals("content://com.jalrodor.android.provider/files/update.apk", intent.data.toString())
    // The installer has to be able to read the content Uri, so the read-grant flag must be set.
    assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  @Test
  fun installApkRejectsMissingFileAndMissingPermission() {
    val missing = TestPromise()
    harness.module<APKInstallerModule>("APKInstaller").installApk("/nowhere/app.apk", missing)
    // A path with no file rejects with FILE_NOT_FOUND.
    assertEquals("FILE_NOT_FOUND", missing.await().code)

    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    val apk = File(app.filesDir, "update.apk").apply { writeBytes(byteArrayOf(1)) }
    val denied = TestPromise()
    harness.module<APKInstallerModule>("APKInstaller").installApk(apk.path, denied)
    // With the permission denied, the promise rejects and the unknown-sources settings screen is
    // started.
    assertEquals("INSTALL_PERMISSION_DENIED", denied.await().code)
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
  }
}

/** Test-only: the Alipay client as it answers a paid order. */
@Implements(PayTask::class)
class PaidPayTask {
  /**
   * Returns the same paid result whatever order it is given.
   */
  @Implementation
  fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> =
    mapOf("resultStatus" to "9000", "result" to "{}", "memo" to "")
}
