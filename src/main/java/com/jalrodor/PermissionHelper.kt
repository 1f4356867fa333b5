/*
 * Exposes promise-based methods to React Native JavaScript that check and request what a recording
 * feature relies on: audio recording, notifications, storage and exemption from battery
 * optimization. Checks are answered at once from ContextCompat, PowerManager and
 * NotificationManager. A request either resolves immediately when nothing is needed, or stores its
 * promise in one of three fields, opens a system dialog or settings screen, and resolves later.
 * Settings screens come back through onActivityResult, matched by request code. Runtime permission
 * dialogs resolve only through onRequestPermissionsResult, which is not an override, so it runs
 * only when something forwards the activity's permission result to it.
 */
package com.jalrodor

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class PermissionHelper(private val reactContext: ReactApplicationContext) : 
    ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    companion object {
        private const val TAG = "PermissionHelper"
        /**
         * One request code is shared by the audio, notification and storage requests, so their
         * results are told apart only by which promise is pending, not by the code.
         */
        private const val PERMISSION_REQUEST_CODE = 1001
        private const val BATTERY_OPTIMIZATION_REQUEST_CODE = 1002
        private const val NOTIFICATION_SETTINGS_REQUEST_CODE = 1003
        
        // 权限常量
        private const val PERMISSION_RECORD_AUDIO = Manifest.permission.RECORD_AUDIO
        private const val PERMISSION_POST_NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS
        private const val PERMISSION_READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE
        private const val PERMISSION_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE
        private const val PERMISSION_WAKE_LOCK = Manifest.permission.WAKE_LOCK
    }

    /**
     * Holds the single pending runtime-permission promise for all three permission requests, so a
     * second request made before the first is answered replaces it. onRequestPermissionsResult
     * clears it.
     */
    private var permissionPromise: Promise? = null
    private var batteryOptimizationPromise: Promise? = null
    private var notificationSettingsPromise: Promise? = null

    /**
     * Registering here lets this module receive onActivityResult for request codes 1002 and 1003;
     * without it the battery and notification-settings promises would never settle.
     */
    init {
        reactContext.addActivityEventListener(this)
    }

    /**
     * JavaScript looks the module up under this string, so changing it breaks callers.
     */
    override fun getName(): String = "PermissionHelper"

    // 检查所有权限状态
    @ReactMethod
    fun checkAllPermissions(promise: Promise) {
        try {
            // The map's keys are the same names getPermissionStatus accepts, plus
            // notificationChannel and allGranted.
            val permissions = Arguments.createMap()
            
            // 检查录音权限
            permissions.putBoolean("recordAudio", hasPermission(PERMISSION_RECORD_AUDIO))
            
            // 检查通知权限 (Android 13+)
            val hasNotificationPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                hasPermission(PERMISSION_POST_NOTIFICATIONS)
            } else {
                true // Android 13以下不需要这个权限
            }
            permissions.putBoolean("notification", hasNotificationPermission)
            
            // 检查存储权限
            val hasStoragePermission = hasStoragePermission()
            permissions.putBoolean("storage", hasStoragePermission)
            
            // 检查电池优化白名单
            val hasBatteryOptimizationWhitelist = isIgnoringBatteryOptimizations()
            permissions.putBoolean("batteryOptimization", hasBatteryOptimizationWhitelist)
            
            // 检查通知是否启用
            val hasNotificationChannelPermission = hasNotificationChannelPermission()
            permissions.putBoolean("notificationChannel", hasNotificationChannelPermission)
            
            // 整体权限状态
            val allPermissionsGranted = hasPermission(PERMISSION_RECORD_AUDIO) &&
                                      hasNotificationPermission &&
                                      hasStoragePermission &&
                                      hasBatteryOptimizationWhitelist
            permissions.putBoolean("allGranted", allPermissionsGranted)
            
            promise.resolve(permissions)
        } catch (e: Exception) {
            Log.e(TAG, "Error checking permissions", e)
            promise.reject("PERMISSION_CHECK_ERROR", e.message)
        }
    }

    // 请求录音权限
    @ReactMethod
    fun requestRecordAudioPermission(promise: Promise) {
        // If the permission is already held, the promise resolves without showing any dialog or
        // touching permissionPromise.
        if (hasPermission(PERMISSION_RECORD_AUDIO)) {
            promise.resolve(true)
            return
        }

        permissionPromise = promise
        val currentActivity = getCurrentActivity()
        if (currentActivity != null) {
            // The user's answer arrives with request code 1001 and settles the promise in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                currentActivity,
                arrayOf(PERMISSION_RECORD_AUDIO),
                PERMISSION_REQUEST_CODE
            )
        } else {
            promise.reject("NO_ACTIVITY", "No current activity available")
        }
    }

    // 请求通知权限
    @ReactMethod
    fun requestNotificationPermission(promise: Promise) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions resolve true here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Android 13以下不需要这个权限
            promise.resolve(true)
            return
        }

        if (hasPermission(PERMISSION_POST_NOTIFICATIONS)) {
            promise.resolve(true)
            return
        }

        permissionPromise = promise
        val currentActivity = getCurrentActivity()
        if (currentActivity != null) {
            ActivityCompat.requestPermissions(
                currentActivity,
                arrayOf(PERMISSION_POST_NOTIFICATIONS),
                PERMISSION_REQUEST_CODE
            )
        } else {
            promise.reject("NO_ACTIVITY", "No current activity available")
        }
    }

    // 请求存储权限
    @ReactMethod
    fun requestStoragePermission(promise: Promise) {
        // Only the write permission is checked. On API 33+ a failed check here falls through to
        // the empty-array branch below, which resolves true.
        if (hasPermission(PERMISSION_WRITE_EXTERNAL_STORAGE)) {
            promise.resolve(true)
            return
        }

        permissionPromise = promise
        val currentActivity = getCurrentActivity()
        if (currentActivity != null) {
            // 在Android 13+上不请求存储权限
            val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33+ there is no write-storage permission, so nothing is requested and the
                // call resolves true.
                emptyArray<String>()
            } else {
                // Both permissions go in one request, and onRequestPermissionsResult resolves true
                // only if every one of them is granted.
                arrayOf(
                    PERMISSION_WRITE_EXTERNAL_STORAGE,
                    PERMISSION_READ_EXTERNAL_STORAGE
                )
            }
            
            // 如果没有需要请求的权限，直接标记为成功
            val needRequest = permissions.isNotEmpty()
            if (!needRequest) {
                promise.resolve(true)
            } else {
                ActivityCompat.requestPermissions(
                    currentActivity,
                    permissions,
                    PERMISSION_REQUEST_CODE
                )
            }
        } else {
            promise.reject("NO_ACTIVITY", "No current activity available")
        }
    }

    // 请求电池优化白名单
    @ReactMethod
    fun requestBatteryOptimizationWhitelist(promise: Promise) {
        if (isIgnoringBatteryOptimizations()) {
            promise.resolve(true)
            return
        }

        // Stored before the system screen is launched so that onActivityResult can settle it with
        // code 1002.
        batteryOptimizationPromise = promise
        val currentActivity = getCurrentActivity()
        if (currentActivity != null) {
            // This action shows a dialog asking the user to exempt just this package, identified
            // by the package: URI.
            val intent = Intent().apply {
                action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                data = Uri.parse("package:${reactContext.packageName}")
            }
            
            if (!isIgnoringBatteryOptimizations()) {
                // The result is settled in onActivityResult by querying PowerManager again; the
                // activity's resultCode is not used.
                currentActivity.startActivityForResult(intent, BATTERY_OPTIMIZATION_REQUEST_CODE)
            } else {
                promise.resolve(true)
            }
        } else {
            promise.reject("NO_ACTIVITY", "No current activity available")
        }
    }

    // 打开通知渠道设置
    @ReactMethod
    fun openNotificationSettings(promise: Promise) {
        // This promise always resolves on return with the current areNotificationsEnabled value,
        // whatever the user changed on the screen.
        notificationSettingsPromise = promise
        val currentActivity = getCurrentActivity()
        if (currentActivity != null) {
            val intent = Intent().apply {
                action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                putExtra(Settings.EXTRA_APP_PACKAGE, reactContext.packageName)
            }
            currentActivity.startActivityForResult(intent, NOTIFICATION_SETTINGS_REQUEST_CODE)
        } else {
            promise.reject("NO_ACTIVITY", "No current activity available")
        }
    }

    // 获取权限状态说明
    @ReactMethod
    fun getPermissionStatus(permission: String, promise: Promise) {
        try {
            val status = Arguments.createMap()
            
            // Accepts the same keys that checkAllPermissions returns, except notificationChannel
            // and allGranted.
            when (permission) {
                "recordAudio" -> {
                    status.putBoolean("granted", hasPermission(PERMISSION_RECORD_AUDIO))
                    status.putString("description", "录音权限，用于录制音频")
                }
                "notification" -> {
                    val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        hasPermission(PERMISSION_POST_NOTIFICATIONS)
                    } else {
                        true
                    }
                    status.putBoolean("granted", granted)
                    status.putString("description", "通知权限，用于显示录制状态")
                }
                "storage" -> {
                    status.putBoolean("granted", hasStoragePermission())
                    status.putString("description", "存储权限，用于保存录音文件")
                }
                "batteryOptimization" -> {
                    status.putBoolean("granted", isIgnoringBatteryOptimizations())
                    status.putString("description", "电池优化白名单，防止后台录制被杀死")
                }
                else -> {
                    // The return skips the resolve below, so the promise is settled only once.
                    promise.reject("INVALID_PERMISSION", "Unknown permission: $permission")
                    return
                }
            }
            
            promise.resolve(status)
        } catch (e: Exception) {
            Log.e(TAG, "Error getting permission status", e)
            promise.reject("PERMISSION_STATUS_ERROR", e.message)
        }
    }

    // 打开应用详细设置
    @ReactMethod
    fun openAppSettings(promise: Promise) {
        try {
            val currentActivity = getCurrentActivity()
            if (currentActivity != null) {
                // The promise resolves true as soon as the details screen starts; no result is
                // awaited and no request code is used.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${reactContext.packageName}")
                }
                currentActivity.startActivity(intent)
                promise.resolve(true)
            } else {
                promise.reject("NO_ACTIVITY", "No current activity available")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error opening app settings", e)
            promise.reject("SETTINGS_ERROR", e.message)
        }
    }

    // 工具方法
    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(reactContext, permission) == PackageManager.PERMISSION_GRANTED
    }

    // Android 13+ has no write-storage permission to grant, so storage counts as granted there.
    private fun hasStoragePermission(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || hasPermission(PERMISSION_WRITE_EXTERNAL_STORAGE)

    private fun isIgnoringBatteryOptimizations(): Boolean {
        // The cast assumes the power service is always available; any exception thrown here
        // reaches the try/catch of the calling method where one exists.
        val powerManager = reactContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(reactContext.packageName)
    }

    /**
     * Reports the user's app-level notification switch, which is separate from the
     * POST_NOTIFICATIONS runtime grant.
     */
    private fun hasNotificationChannelPermission(): Boolean {
        val notificationManager = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return notificationManager.areNotificationsEnabled()
    }

    // ActivityEventListener 实现
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes fall through and are ignored. A promise that is already null means
        // the screen's return has no pending call to answer.
        when (requestCode) {
            BATTERY_OPTIMIZATION_REQUEST_CODE -> {
                val promise = batteryOptimizationPromise
                if (promise != null) {
                    val isWhitelist = isIgnoringBatteryOptimizations()
                    promise.resolve(isWhitelist)
                    // Clearing the field keeps a later result with the same code from resolving an
                    // already-settled promise.
                    batteryOptimizationPromise = null
                }
            }
            NOTIFICATION_SETTINGS_REQUEST_CODE -> {
                val promise = notificationSettingsPromise
                if (promise != null) {
                    promise.resolve(hasNotificationChannelPermission())
                    notificationSettingsPromise = null
                }
            }
        }
    }

    /**
     * Left empty because the listener interface requires it but new intents are not used here.
     */
    override fun onNewIntent(intent: Intent?) {}

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Matches any of the three permission requests, since all of them use the same request
        // code.
        if (requestCode == PERMISSION_REQUEST_CODE && permissionPromise != null) {
            // all on an empty grantResults array returns true, so a result with no entries
            // resolves the promise as granted.
            val granted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            permissionPromise?.resolve(granted)
            permissionPromise = null
        }
    }
}
