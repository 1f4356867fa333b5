/*
 * Exposes firmware upgrade to JavaScript over a Bluetooth connection.
 * startFirmwareUpgradeWithOptions checks the MAC, the file and the adapter on the calling thread.
 * Then, on a single worker thread, it prepares the connection, queries for a mandatory update and
 * asks the manager to start OTA, settling the promise once that request is made rather than when
 * the upgrade finishes. Later progress and outcome reach only OtaUpgradeModuleLoggingCallback,
 * which logs them and disconnects. Cancel runs on the same worker, so it queues behind a start
 * task that is still preparing, and destroying the module stops the worker and releases the
 * manager.
 */
package com.jalrodor.ota

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.jieli.jl_bt_ota.interfaces.IActionCallback
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.base.BaseError
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class OtaUpgradeModule(
    private val reactCtx: ReactApplicationContext
) : ReactContextBaseJavaModule(reactCtx) {

    /**
     * Built lazily on first access, and the callback class reaches it through this internal
     * property.
     */
    internal val otaManager by lazy {
        JalrodorOtaManager(reactCtx.applicationContext)
    }

    /**
     * One worker thread serialises prepare and cancel work and keeps connection setup off the
     * thread that calls the React methods.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun getName(): String = "OtaUpgradeModule"

    @ReactMethod
    fun startFirmwareUpgrade(mac: String, filePath: String, promise: Promise) {
        // Same as the options variant with defaults: SPP, no device auth, MTU 20.
        startFirmwareUpgradeWithOptions(mac, filePath, null, promise)
    }

    @ReactMethod
    fun startFirmwareUpgradeWithOptions(
        mac: String,
        filePath: String,
        options: ReadableMap?,
        promise: Promise
    ) {
        val nativeOptions = OtaNativeOptions.fromReadableMap(options)
        Log.d(OTA_LOG_TAG, "OtaUpgradeModule.startFirmwareUpgrade -> mac=$mac, filePath=$filePath")

        // Each pre-check rejects the promise and returns, so the promise is settled before any
        // worker task is submitted.
        if (mac.isBlank()) {
            Log.e(OTA_LOG_TAG, "OtaUpgradeModule.startFirmwareUpgrade -> invalid mac")
            promise.reject("INVALID_MAC", "mac 参数不能为空")
            return
        }

        val file = File(filePath)
        if (!file.exists()) {
            Log.e(OTA_LOG_TAG, "OtaUpgradeModule.startFirmwareUpgrade -> file not exist $filePath")
            promise.reject("FILE_NOT_FOUND", "固件文件不存在: $filePath")
            return
        }

        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter == null) {
            Log.e(OTA_LOG_TAG, "OtaUpgradeModule.startFirmwareUpgrade -> no bluetooth adapter")
            promise.reject("NO_BLUETOOTH", "设备不支持蓝牙")
            return
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address, such as
        // lower-case hex or a missing colon, and does not check that the device exists.
        val device: BluetoothDevice = try {
            bluetoothAdapter.getRemoteDevice(mac)
        } catch (e: IllegalArgumentException) {
            Log.e(OTA_LOG_TAG, "OtaUpgradeModule.startFirmwareUpgrade -> invalid mac format $mac")
            promise.reject("INVALID_MAC", "非法的 MAC 地址: $mac", e)
            return
        }

        try {
            executor.execute {
                try {
                    otaManager.prepareOtaConnection(device, file.absolutePath, nativeOptions)
                    Log.d(
                        OTA_LOG_TAG,
                        "OtaUpgradeModule.startFirmwareUpgrade -> connection prepared, querying mandatory update"
                    )
                    // The promise is passed on and settled later by the query callback or by
                    // startNativeOta, not here.
                    queryMandatoryUpdateThenStart(device, nativeOptions, promise)
                } catch (e: Exception) {
                    // Not only IOException: a SecurityException from a missing Bluetooth permission
                    // must settle the promise too.
                    Log.e(OTA_LOG_TAG, "OtaUpgradeModule.startFirmwareUpgrade -> prepare connection failed", e)
                    promise.reject("OTA_START_FAILED", e.message, e)
                }
            }
        } catch (rejected: RejectedExecutionException) {
            // Thrown after shutdownNow in onCatalystInstanceDestroy, once the worker no longer
            // accepts tasks.
            Log.e(OTA_LOG_TAG, "OtaUpgradeModule.startFirmwareUpgrade -> executor rejected", rejected)
            promise.reject("EXECUTOR_SHUTDOWN", "无法提交升级任务", rejected)
        }
    }

    private fun queryMandatoryUpdateThenStart(
        device: BluetoothDevice,
        options: OtaNativeOptions,
        promise: Promise
    ) {
        otaManager.queryMandatoryUpdate(object : IActionCallback<TargetInfoResponse> {
            override fun onSuccess(deviceInfo: TargetInfoResponse?) {
                Log.d(
                    OTA_LOG_TAG,
                    "OtaUpgradeModule.queryMandatoryUpdate success -> version=${deviceInfo?.versionName}"
                )
                startNativeOta(device, options, promise)
            }

            override fun onError(error: BaseError?) {
                val code = error?.code ?: -1
                val subCode = error?.subCode ?: -1
                // An error whose code and subCode are both 0 is treated as an empty reply and the
                // upgrade goes ahead, while a missing error object maps to -1 and fails.
                if (code == 0 && subCode == 0) {
                    Log.w(
                        OTA_LOG_TAG,
                        "OtaUpgradeModule.queryMandatoryUpdate no mandatory update response, continue OTA"
                    )
                    startNativeOta(device, options, promise)
                } else {
                    val msg = "queryMandatoryUpdate failed code=$code subCode=$subCode"
                    Log.e(OTA_LOG_TAG, "OtaUpgradeModule.queryMandatoryUpdate error -> $msg")
                    // Disconnects the prepared device before rejecting.
                    otaManager.disconnectBluetoothDevice(device)
                    promise.reject(
                        "OTA_PRECHECK_FAILED",
                        msg
                    )
                }
            }
        })
    }

    private fun startNativeOta(
        device: BluetoothDevice,
        options: OtaNativeOptions,
        promise: Promise
    ) {
        try {
            otaManager.startOTA(loggingCallback(device))
            Log.d(OTA_LOG_TAG, "OtaUpgradeModule.startNativeOta -> startOTA requested")
            // The resolved string is the only success value JS receives for the whole upgrade.
            promise.resolve("OTA start requested")
        } catch (e: Exception) {
            Log.e(OTA_LOG_TAG, "OtaUpgradeModule.startNativeOta -> startOTA failed", e)
            otaManager.disconnectBluetoothDevice(device)
            promise.reject("OTA_START_FAILED", e.message, e)
        }
    }

    private fun loggingCallback(device: BluetoothDevice): IUpgradeCallback {
        return OtaUpgradeModuleLoggingCallback(device, this)
    }

    @ReactMethod
    fun cancelFirmwareUpgrade(promise: Promise) {
        Log.d(OTA_LOG_TAG, "OtaUpgradeModule.cancelFirmwareUpgrade requested")
        try {
            executor.execute {
                // Cancels, then disconnects the manager's current device, in that order, before
                // resolving with null.
                otaManager.cancelOTA()
                otaManager.disconnectBluetoothDevice(otaManager.currentDevice())
                Log.d(OTA_LOG_TAG, "OtaUpgradeModule.cancelFirmwareUpgrade completed")
                promise.resolve(null)
            }
        } catch (rejected: RejectedExecutionException) {
            Log.e(OTA_LOG_TAG, "OtaUpgradeModule.cancelFirmwareUpgrade -> executor rejected", rejected)
            promise.reject("EXECUTOR_SHUTDOWN", "无法取消升级", rejected)
        }
    }

    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        // shutdownNow interrupts a running task and makes later execute calls throw
        // RejectedExecutionException, which the React methods turn into EXECUTOR_SHUTDOWN.
        executor.shutdownNow()
        otaManager.release()
    }
}
