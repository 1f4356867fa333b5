/*
 * Takes a Bluetooth profile proxy from the adapter, appends that profile's connected devices to
 * the caller's list, then closes the proxy through the module's adapter.
 */
package com.jalrodor

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.util.Log

/**
 * 蓝牙配置文件服务监听器
 * 用于获取连接的蓝牙经典设备信息
 */
internal class ConnectedDevicesServiceListener(
    private val connectedClassicDevices: MutableList<BluetoothDevice>,
    private val bluetoothModule: BluetoothModule
) : BluetoothProfile.ServiceListener {
    
    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
        // A null proxy is ignored, and disconnection does nothing, so the list only grows and
        // duplicates across profiles are kept.
        proxy?.let { bluetoothProfile ->
            connectedClassicDevices.addAll(bluetoothProfile.connectedDevices)
            
            try {
                bluetoothModule.bluetoothAdapter?.closeProfileProxy(profile, bluetoothProfile)
            } catch (e: Exception) {
                Log.w("BluetoothModule", "关闭蓝牙配置文件代理失败: ${e.message}")
            }
        }
    }
    
    override fun onServiceDisconnected(profile: Int) {}
}
