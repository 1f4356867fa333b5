package com.jalrodor

import android.content.Intent
import android.net.Uri
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactInstanceManager
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader
import cl.json.RNSharePackage
import cn.reactnative.modules.update.UpdatePackage
import com.zoontek.rnbootsplash.RNBootSplashPackage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The app as Android starts it: MainApplication from the manifest, then MainActivity. React
 * Native's own JavaScript engine can't load on the JVM, so no React context becomes current.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class AppStartTest {
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  @Before fun hostSetUp() = reactNativeHostSetUp(app)

  @After fun tearDown() = SoLoader.deinitForTest()

  @Test
  fun reactHostGivesEveryPackageModuleAndView() {
    val packages = app.reactNativeHost.reactInstanceManager.packages
    assertEquals(
      listOf(MainReactPackage::class, RNBootSplashPackage::class, RNSharePackage::class, UpdatePackage::class,
        RNModulePackage::class, AudioManagerPackage::class),
      packages.drop(1).map { it::class }) // React Native puts its CoreModulesPackage first
    val harness = ReactHarness(app)
    val names = packages.filter { it is RNModulePackage || it is AudioManagerPackage }
      .flatMap { it.createNativeModules(harness.context) }.map { it.name }.toSet()
    assertEquals(setOf("TosClient", "AliPay", "MediaModule", "APKInstaller", "NativeTools", "BluetoothModule",
      "AudioModule", "BackgroundAudioRecorder", "DoubaoASRModule", "OverlayModule", "PhotoViewerModule",
      "PermissionHelper", "OtaUpgradeModule", "AudioManager"), names)
    assertEquals(listOf("RNGRadientFAButton"), RNModulePackage().createViewManagers(harness.context).map { it.name })
    assertEquals("com.jalrodor.android.provider", app.fileProviderAuthority)
  }

  @Test
  fun mainActivityStartsOnSplashThemeAndEndsOnAppTheme() {
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    controller.create()
    val activity = controller.get()
    val launchTheme = app.packageManager.getActivityInfo(activity.componentName, 0).theme
    assertEquals(R.style.BootTheme, launchTheme)
    controller.start().resume().visible()
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals("com.jalrodor:style/AppTheme", activity.resources.getResourceName(activity.themeResId))
  }

  @Test
  fun sharedAudioWaitsForTheReactContextAndAShareWithoutMediaIsOnlyLogged() {
    val share = Intent(Intent.ACTION_SEND).setType("audio/mpeg")
      .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/audio/media/7"))
    ShadowLog.clear()
    Robolectric.buildActivity(MainActivity::class.java, share).setup()
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    val manager = (app as ReactApplication).reactNativeHost.reactInstanceManager
    assertNull(manager.currentReactContext)
    assertEquals(1, ShadowLog.getLogsForTag("handleInput:::::::::::").count { it.msg == "content://media/external/audio/media/7" })
    // React Native's start finishes: the instance manager tells its listeners
    val harness = ReactHarness(app)
    ReactInstanceManager::class.java.getDeclaredField("mReactInstanceEventListeners").apply { isAccessible = true }
      .let { (it.get(manager) as Collection<*>).toList() }
      .forEach { (it as ReactInstanceEventListener).onReactContextInitialized(harness.context) }
    assertEquals(listOf("content://media/external/audio/media/7"), harness.named("MediaSharedEvent"))

    Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_SEND).setType("image/png")).setup()
    assertEquals(1, ShadowLog.getLogsForTag("MainActivity").count { it.msg.startsWith("Shared stream is not readable media") })
  }
}
