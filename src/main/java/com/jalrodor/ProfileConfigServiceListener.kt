/*
 * Collects connected devices for one Bluetooth profile, then wakes a thread waiting on the shared
 * lock. On connect it appends and logs the devices, closes the proxy, sets isCompleted and
 * notifies; disconnect only sets the flag and notifies. A waiter should check isCompleted under
 * the lock, since a notify sent before wait is lost.
 */
package com.jalrodor

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 配置文件服务监听器
 */
internal class ProfileConfigServiceListener(
    private val lock: Any,
    private val profileName: String,
    private val connectedDevices: MutableList<BluetoothDevice>,
    private val bluetoothModule: BluetoothModule,
    private val isCompleted: AtomicBoolean
) : BluetoothProfile.ServiceListener {
    
    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
        // notify needs the lock held; holding it also makes the list update and the flag set one
        // step for readers that hold the same lock.
        synchronized(lock) {
            Log.d("BluetoothModule", "$profileName 配置文件服务已连接")
            if (proxy != null) {
                try {
                    val devices = proxy.connectedDevices
                    connectedDevices.addAll(devices)
                    Log.d("BluetoothModule", "从 $profileName 配置文件获取到 ${devices.size} 个已连接设备")
                    
                    // 记录详细设备信息
                    for (device in devices) {
                        // Without the connect permission a placeholder replaces the name, since
                        // reading it would throw a SecurityException.
                        val deviceName = if (bluetoothModule.hasBluetoothConnectPermission()) {
                            device.name
                        } else {
                            "无权限获取名称"
                        }
                        Log.d("BluetoothModule", "  - 设备: ${device.address} - $deviceName")
                    }
                } catch (e: Exception) {
                    Log.w("BluetoothModule", "获取 $profileName 配置文件的连接设备失败", e)
                }
                
                // 关闭配置文件代理
                try {
                    bluetoothModule.bluetoothAdapter?.closeProfileProxy(profile, proxy)
                    Log.d("BluetoothModule", "$profileName 配置文件代理已关闭")
                } catch (e: Exception) {
                    Log.w("BluetoothModule", "关闭 $profileName 配置文件代理失败: ${e.message}")
                }
            } else {
                Log.w("BluetoothModule", "$profileName 配置文件代理为空")
            }
            
            // Set even when the proxy was null or the reads failed, so the waiter is always
            // released.
            isCompleted.set(true)
            (lock as Object).notify() // 通知等待的线程
        }
    }
    
    override fun onServiceDisconnected(profile: Int) {
        synchronized(lock) {
            Log.d("BluetoothModule", "$profileName 配置文件服务已断开")
            isCompleted.set(true)
            (lock as Object).notify() // 通知等待的线程
        }
    }
}
