/*
 * Configures the process-wide React Native host that MainActivity renders through. It uses
 * autolinked plus local packages, takes its JS bundle location from UpdateContext, enables Hermes
 * and disables the new architecture and developer support. reactHost is built from that same host.
 * The class also supplies the file provider authority required by ShareApplication, and onCreate
 * initializes SoLoader.
 */
package com.jalrodor

import android.app.Application

import cl.json.ShareApplication

import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.PackageList
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

import cn.reactnative.modules.update.UpdateContext

class MainApplication : Application(), ReactApplication, ShareApplication {

    override val reactNativeHost: ReactNativeHost =
        object : DefaultReactNativeHost(this) {
            override fun getPackages(): List<ReactPackage> {
                  // Autolinked packages come first; RNModulePackage and AudioManagerPackage are
                  // appended after them.
                  val packages = PackageList(this).packages
                packages.add(RNModulePackage())
                packages.add(AudioManagerPackage())
                return packages
            }

            override fun getJSBundleFile(): String? {
                // The bundle path comes from the update module, so an installed update can replace
                // the bundle shipped with the app.
                return UpdateContext.getBundleUrl(this@MainApplication);
            }

            override fun getJSMainModuleName(): String = "index"

            // With developer support off, the host loads a prebuilt bundle rather than fetching
            // one from a development server.
            override fun getUseDeveloperSupport(): Boolean = false

            override val isNewArchEnabled: Boolean = false
            override val isHermesEnabled: Boolean = true
        }

    override val reactHost: ReactHost
        get() = getDefaultReactHost(applicationContext, reactNativeHost)


    override fun getFileProviderAuthority(): String {
        // The share library uses this authority when it turns files into content URIs, so it must
        // agree with the provider the app registers.
        return "com.jalrodor.android.provider"
    }
    
    override fun onCreate() {
        super.onCreate()
        // Native libraries are mapped through the merged open-source mapping before any React
        // Native code loads them.
        SoLoader.init(this, OpenSourceMergedSoMapping)
    }
}
