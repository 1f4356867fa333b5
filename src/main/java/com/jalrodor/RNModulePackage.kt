/*
 * Registers this library's native modules and its one view manager with React Native. The host app
 * adds this package, and React Native calls both factory methods when it sets up the bridge
 * context. Every module is built with that same ReactApplicationContext, and a fresh list is made
 * on each call.
 */
package com.jalrodor

import com.jalrodor.asr.DoubaoAsrModule
import com.jalrodor.fab.FAButtonViewManager
import com.jalrodor.ota.OtaUpgradeModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class RNModulePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    val modulesList: MutableList<NativeModule> = ArrayList()

    modulesList.add(TosClientModule(reactContext))
    modulesList.add(AliPayModule(reactContext))
    modulesList.add(MediaModule(reactContext))
    modulesList.add(APKInstallerModule(reactContext))
    modulesList.add(NativeToolsModule(reactContext))
    modulesList.add(BluetoothModule(reactContext))
    modulesList.add(AudioModule(reactContext))
    modulesList.add(BackgroundAudioRecorderModule(reactContext))
    modulesList.add(DoubaoAsrModule(reactContext))
    modulesList.add(OverlayModule(reactContext))
    modulesList.add(PhotoViewerModule(reactContext))
    modulesList.add(PermissionHelper(reactContext))
    modulesList.add(OtaUpgradeModule(reactContext))

    return modulesList
  }

  /**
   * FAButtonViewManager is the package's only native UI component; none of the modules above draws
   * views.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return listOf(
      FAButtonViewManager()      )
  }
}
