package com.jalrodor

import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Config
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * The host's part before the manifest's MainApplication is created: SoLoader in test mode, so that
 * MainApplication's SoLoader.init is a no-op instead of failing on the JVM's missing native
 * library dir.
 */
class SoLoaderTestModePlugin : TestEnvironmentLifecyclePlugin {
  override fun onSetupApplicationState() {
    if (ConfigurationRegistry.get(Config::class.java).application.java == Config.DEFAULT_APPLICATION) {
      SoLoader.setInTestMode()
    }
  }
}
