package com.jalrodor

import android.util.Log

import com.alipay.sdk.app.PayTask
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Pays an order string through the Alipay client. payV2 blocks until the user leaves the payment
 * screen, so it runs on its own thread; the promise settles once, with Alipay's result map.
 */
class AliPayModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val TAG = "AliPayModule"
  }

  override fun getName(): String = "AliPay"

  @ReactMethod
  fun pay(orderInfo: String, promise: Promise) {
    val activity = currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "当前没有可用的 Activity")
      return
    }
    Thread {
      try {
        val result = PayTask(activity).payV2(orderInfo, true)
        val map = Arguments.createMap()
        for ((key, value) in result) {
          map.putString(key, value)
        }
        Log.d(TAG, "pay finished resultStatus=${result["resultStatus"]}")
        promise.resolve(map)
      } catch (e: Exception) {
        Log.e(TAG, "pay failed", e)
        promise.reject("PAY_ERROR", e.message, e)
      }
    }.start()
  }
}
