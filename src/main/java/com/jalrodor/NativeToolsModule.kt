/*
 * Exposes device helpers to React Native JavaScript under the name NativeTools and reports every
 * outcome through the caller's Promise rather than throwing across the bridge. getChannel chains
 * private lookups, trying manifest meta-data before a fixed fallback string. getOaid waits on the
 * OAID library's asynchronous callback, while getImei and openBluetoothSettings answer directly.
 */
package com.jalrodor

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.IGetter

class NativeToolsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * JavaScript reaches this module by this name, so renaming it breaks every caller.
   */
  override fun getName(): String = "NativeTools"

  companion object {
    private const val TAG = "NativeTools"
  }

  @ReactMethod
  fun getChannel(promise: Promise) {
    try {
      val context = reactApplicationContext
      // 从多个地方获取渠道信息
      var channel = getChannelFromMetaData(context)
      Log.i(TAG,"获取渠道信息1=${channel}")
      // Each stage marks a failed lookup with an empty string, not null, so later sources are
      // tried only when earlier ones yield nothing.
      if (channel.isEmpty()) {
        channel = getChannelFromBuildConfig()
      }
      Log.i(TAG,"获取渠道信息2=${channel}")
      if (channel.isEmpty()) {
        channel = "main"
      }
      Log.i(TAG,"获取渠道信息3=${channel}")
      promise.resolve(channel)
    } catch (e: Exception) {
      Log.e(TAG, "获取渠道信息失败", e)
      promise.reject("CHANNEL_ERROR", "获取渠道信息失败: ${e.message}", e)
    }
  }

  private fun getChannelFromMetaData(context: Context): String {
    return try {
      val appInfo = context.packageManager.getApplicationInfo(
        context.packageName,
        PackageManager.GET_META_DATA
      )
      // A missing meta-data bundle or a missing MARKET_CHANNEL key both give null, which collapses
      // to an empty string.
      appInfo.metaData?.getString("MARKET_CHANNEL") ?: ""
    } catch (e: Exception) {
      Log.w(TAG, "从meta-data获取渠道信息失败", e)
      ""
    }
  }

  private fun getChannelFromBuildConfig(): String {
    return try {
      // A fixed literal, so this stage yields the same channel on every build.
      val channel = "xiaomi"
      if (channel.isNotEmpty()) channel else ""
    } catch (e: Exception) {
      Log.w(TAG, "从BuildConfig获取渠道信息失败", e)
      ""
    }
  }

  @ReactMethod
  fun getOaid(promise: Promise) {
    try {
      if (DeviceID.supportedOAID(currentActivity)) {
        // The result arrives through the callback, possibly after this method returns, so the
        // Promise is settled there.
        DeviceID.getOAID(currentActivity, object : IGetter {
          override fun onOAIDGetComplete(result: String) {
            promise.resolve(result)
          }

          override fun onOAIDGetError(error: Exception) {
            promise.reject(error)
          }
        })
      } else {
        promise.reject(Exception("不支持OAID"))
      }
    } catch (e: Exception) {
      // Only exceptions thrown synchronously while checking support or starting the lookup land
      // here; callback errors go through onOAIDGetError.
      promise.reject(e)
    }
  }

  @ReactMethod
  fun getImei(promise: Promise) {
    // Android 10及以上版本不支持直接获取IMEI
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      promise.reject(Exception("Android 10及以上不支持获取IMEI"))
      return
    }
    val imei = ""

    if (TextUtils.isEmpty(imei)) {
      promise.reject(Exception("获取失败"))
    } else {
      promise.resolve(imei)
    }
  }

  /**
   * 打开系统蓝牙设置
   */
  @ReactMethod
  fun openBluetoothSettings(promise: Promise) {
    try {
      val context = reactApplicationContext

      // 尝试直接打开蓝牙设置
      val intent = Intent().apply {
        // 直接使用系统蓝牙设置的Action
        action = Settings.ACTION_BLUETOOTH_SETTINGS
        // The application context is not an Activity, so starting an Activity from it needs the
        // new-task flag.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
      }

      // 检查是否有活动可以处理这个Intent
      if (intent.resolveActivity(context.packageManager) != null) {
        try {
          context.startActivity(intent)
          val result = Arguments.createMap()
          result.putBoolean("success", true)
          result.putString("message", "已打开蓝牙设置")
          promise.resolve(result)
          // Returning stops the fall-through rejection below from settling the already resolved
          // Promise.
          return
        } catch (e: Exception) {
          // A start failure is only logged, and control falls through to the ERROR_OPEN_SETTINGS
          // rejection.
          Log.w(TAG, "无法直接打开蓝牙设置", e)
        }
      }

      // 如果无法直接打开蓝牙设置，返回错误
      promise.reject("ERROR_OPEN_SETTINGS", "无法打开蓝牙设置")

    } catch (e: Exception) {
      Log.e(TAG, "打开蓝牙设置失败", e)
      promise.reject("ERROR_OPEN_BLUETOOTH_SETTINGS", "打开蓝牙设置失败: ${e.message}", e)
    }
  }

}
