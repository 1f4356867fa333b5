/*
 * Receives upgrade events for one device and logs each of them. When the upgrade stops, is
 * cancelled or fails, it disconnects that device through the module's manager, while reconnect
 * requests and progress are only logged.
 */
package com.jalrodor.ota

import android.bluetooth.BluetoothDevice
import android.util.Log
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.base.BaseError

internal class OtaUpgradeModuleLoggingCallback(
    private val device: BluetoothDevice,
    private val module: OtaUpgradeModule
) : IUpgradeCallback {

    override fun onStartOTA() {
        Log.d(OTA_LOG_TAG, "OtaUpgradeModule.onStartOTA -> ${device.address}")
    }

    override fun onNeedReconnect(addr: String?, isNewReconnectWay: Boolean) {
        // No reconnect is attempted here; the request is only logged.
        Log.d(OTA_LOG_TAG, "OtaUpgradeModule.onNeedReconnect addr=$addr useNew=$isNewReconnectWay")
    }

    override fun onProgress(type: Int, progress: Float) {
        Log.d(OTA_LOG_TAG, "OtaUpgradeModule.onProgress type=$type progress=$progress")
    }

    override fun onStopOTA() {
        Log.d(OTA_LOG_TAG, "OtaUpgradeModule.onStopOTA -> ${device.address}")
        module.otaManager.disconnectBluetoothDevice(device)
    }

    override fun onCancelOTA() {
        Log.d(OTA_LOG_TAG, "OtaUpgradeModule.onCancelOTA -> ${device.address}")
        module.otaManager.disconnectBluetoothDevice(device)
    }

    override fun onError(error: BaseError?) {
        // Only subCode is logged as the code, not BaseError.code.
        Log.e(
            OTA_LOG_TAG,
            "OtaUpgradeModule.onError -> ${device.address}, code=${error?.subCode}, msg=${error?.message}"
        )
        module.otaManager.disconnectBluetoothDevice(device)
    }
}
