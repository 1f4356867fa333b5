/*
 * Bridges Android Bluetooth and audio capture to React Native: JavaScript calls the @ReactMethod
 * entry points, which answer through their Promise, and anything that happens later reaches
 * JavaScript as named events through sendEvent. A dual-mode scan runs a BLE scan and classic
 * discovery side by side. Both feed one address-keyed device cache whose entries are rebuilt only
 * when RSSI moves by more than 5 dBm. The scan ends by explicit stop, by a 30-second timeout, or
 * by completion once both halves have stopped. Connections go through GATT for unbonded LE or dual
 * devices and through RFCOMM sockets otherwise, tracked in per-address maps that callbacks and
 * broadcast receivers prune. Microphone or Bluetooth SCO audio is captured on a worker thread
 * either to a file or as a configurable stream, and the two share the isAudioRecording flag, so
 * only one can run at a time.
 */
package com.jalrodor

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder.AudioSource
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log

import androidx.core.app.ActivityCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.thread
import kotlin.math.min
import kotlin.math.sqrt

/**
 * All scan, connection and audio state lives on this module instance. Methods are reached from the
 * bridge, from main-thread broadcast receivers and posted runnables, and from Bluetooth and audio
 * callback threads, and they meet in the fields below.
 */
class BluetoothModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    
    companion object {
        private const val TAG = "BluetoothModule"
        /**
         * setupScanTimeout posts its stop runnable this many milliseconds after startDualModeScan.
         * checkScanComplete, stopDualModeScan and stopScanInternal remove it earlier.
         */
        private const val SCAN_TIMEOUT = 30000L // 30秒超时
    }

    /**
     * Set once startDualModeScan has passed its checks, and cleared by stopDualModeScan, the
     * timeout, checkScanComplete or stopScanInternal. While it is true, a second startDualModeScan
     * rejects with ALREADY_SCANNING.
     */
    private var isScanning = false
    /**
     * Set only after startScan returns without throwing, and cleared by onScanFailed or any stop
     * path. A BLE start that returns early never sets it, so checkScanComplete then waits only on
     * classic discovery.
     */
    private var isBleScanning = false
    /**
     * Follows the adapter's discovery broadcasts rather than the startDiscovery return value.
     * ACTION_DISCOVERY_STARTED sets it, ACTION_DISCOVERY_FINISHED clears it, and the stop paths
     * clear it too.
     */
    private var isClassicScanning = false
    /**
     * Keyed by device address. The value is the last map built for that address by a BLE result, a
     * classic ACTION_FOUND or loadBondedDevices, so one dual-mode device occupies one entry
     * holding whichever path updated it last. It is cleared at scan start and by stopScanInternal;
     * stopDualModeScan and the timeout keep it for getAllDiscoveredDevices.
     */
    private val discoveredDevices = ConcurrentHashMap<String, WritableMap>()
    /**
     * Holds the pending timeout so that setupScanTimeout, stopDualModeScan, checkScanComplete and
     * stopScanInternal can remove it from mainHandler before it fires.
     */
    private var scanTimeoutRunnable: Runnable? = null
    /**
     * Bound to the main looper. The scan timeout runs there, and the audio threads post their
     * events through it instead of emitting from the worker thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    // 设备信号强度缓存
    private val deviceRssiCache = ConcurrentHashMap<String, Int>()

    // BLE连接相关
    private val bleGattMap = ConcurrentHashMap<String, BluetoothGatt>()
    /**
     * Null on hardware without Bluetooth; several entry points reject with NO_BLUETOOTH in that
     * case. startClassicScan and loadBondedDevices use !! and rely on startDualModeScan having
     * already rejected a null adapter.
     */
    internal var bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * getBluetoothLeScanner returns null while the adapter is off. It is read again on each use, so
     * a scan works once Bluetooth is on, and startBLEScan reports onBleScanFailed whenever it is null.
     */
    private val bluetoothLeScanner: BluetoothLeScanner? get() = bluetoothAdapter?.bluetoothLeScanner

    /**
     * JavaScript looks the module up among the native modules under this string, so changing it
     * changes the JavaScript-side name.
     */
    override fun getName(): String {
        return "BluetoothModule"
    }

    @ReactMethod
    fun checkBluetoothSupport(promise: Promise) {
        try {
            // supported reflects only whether a default adapter exists. bleSupported asks the
            // package manager for FEATURE_BLUETOOTH_LE and is forced false without an adapter. A
            // device with no adapter therefore resolves with both false instead of rejecting.
            val result = Arguments.createMap()
            
            result.putBoolean("supported", bluetoothAdapter != null)
            
            if (bluetoothAdapter != null) {
                result.putBoolean("bleSupported", reactApplicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            } else {
                result.putBoolean("bleSupported", false)
            }
            
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("CHECK_BLUETOOTH_SUPPORT_ERROR", "检查蓝牙支持失败: ${e.message}", e)
        }
    }

    @ReactMethod
    fun checkBluetoothEnabled(promise: Promise) {
        try {
            // Unlike checkBluetoothSupport, a missing adapter here is a rejection, so callers that
            // only want a boolean must also handle NO_BLUETOOTH.
            if (bluetoothAdapter == null) {
                promise.reject("NO_BLUETOOTH", "设备不支持蓝牙")
                return
            }
            
            val result = Arguments.createMap()
            result.putBoolean("enabled", bluetoothAdapter!!.isEnabled)
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("CHECK_BLUETOOTH_ENABLED_ERROR", "检查蓝牙启用状态失败: ${e.message}", e)
        }
    }

    @ReactMethod
    fun checkPermissions(promise: Promise) {
        try {
            // Compares the API-level list from getRequiredPermissions against what is granted and
            // reports each missing permission by name. The flags below come from the helper
            // checks, whose mapping differs from that list: on API 31 and up hasBluetoothAdmin
            // mirrors BLUETOOTH_SCAN, and below 31 hasBluetoothAdvertise mirrors BLUETOOTH.
            // hasPermissions and the individual flags can therefore disagree.
            val requiredPermissions = getRequiredPermissions()
            val missingPermissions = Arguments.createArray()
            var hasAllPermissions = true
            for (permission in requiredPermissions) {
                if (ActivityCompat.checkSelfPermission(reactApplicationContext, permission) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.pushString(permission)
                    hasAllPermissions = false
                }
            }
            val result = Arguments.createMap()
            result.putBoolean("hasPermissions", hasAllPermissions)
            result.putArray("missingPermissions", missingPermissions)
            // The raw SDK_INT lets JavaScript choose its own request flow; permissionModel gives
            // the same split as a label.
            result.putInt("androidVersion", Build.VERSION.SDK_INT)
            result.putString("permissionModel", getPermissionModel())
            // 添加详细的权限信息
            result.putBoolean("hasBluetoothScan", hasBluetoothScanPermission())
            result.putBoolean("hasBluetoothConnect", hasBluetoothConnectPermission())
            result.putBoolean("hasBluetoothAdvertise", hasBluetoothAdvertisePermission())
            result.putBoolean("hasBluetoothAdmin", hasBluetoothAdminPermission())
            result.putBoolean("hasLocation", hasLocationPermission())
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("CHECK_PERMISSIONS_ERROR", "检查权限失败: ${e.message}", e)
        }
    }

    /**
     * Checks, in order, that the adapter is present, that it is enabled, that permissions are
     * granted and that no scan is running, rejecting with a distinct code for each. Only after all
     * pass does it reset the caches and start work. The promise resolves once the BLE scan,
     * classic discovery, the bonded-device load and the timeout have been set up, even if one scan
     * failed to start. Those failures surface only as onBleScanFailed events or as log lines.
     */
    @ReactMethod
    fun startDualModeScan(options: ReadableMap?, promise: Promise) {
        try {
            // 检查蓝牙是否可用
            if (bluetoothAdapter == null) {
                promise.reject("NO_BLUETOOTH", "设备不支持蓝牙")
                return
            }

            if (!bluetoothAdapter!!.isEnabled) {
                promise.reject("BLUETOOTH_DISABLED", "蓝牙未开启")
                return
            }

            // 检查权限
            if (!hasRequiredPermissions()) {
                promise.reject("PERMISSION_DENIED", "缺少必要的蓝牙权限")
                return
            }

            if (isScanning) {
                promise.reject("ALREADY_SCANNING", "正在扫描中")
                return
            }

            // 初始化扫描状态
            isScanning = true
            // Both caches are cleared together because handleBleDevice and handleClassicDevice
            // compare against deviceRssiCache to decide whether to emit. A stale RSSI would
            // suppress the first onDeviceFound of the new scan.
            discoveredDevices.clear()
            deviceRssiCache.clear()

            // 注册广播接收器
            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            }
            // The receiver is registered before startClassicScan so ACTION_DISCOVERY_STARTED is
            // not missed. isClassicScanning is set only from that broadcast. A registration left by
            // a scan that completed by itself is dropped first, so each broadcast arrives once.
            try { reactApplicationContext.unregisterReceiver(classicScanReceiver) } catch (_: IllegalArgumentException) { }
            // With no handler argument, onReceive runs on the main thread, the same thread as the
            // timeout runnable.
            reactApplicationContext.registerReceiver(classicScanReceiver, filter)

            // 发送开始事件
            val startEvent = Arguments.createMap()
            // Emitted before any sub-scan starts, so JavaScript sees onDualScanStarted ahead of
            // onBleScanStarted, onDeviceFound and onBondedDevicesLoaded.
            sendEvent("onDualScanStarted", startEvent)

            // 开始BLE扫描
            startBLEScan(options)
            
            // 开始经典蓝牙扫描
            startClassicScan()

            // 加载已配对设备
            loadBondedDevices()

            // 设置超时
            setupScanTimeout()

            promise.resolve("Android双模蓝牙扫描已开始")

        } catch (e: SecurityException) {
            promise.reject("SECURITY_EXCEPTION", "权限被拒绝: ${e.message}", e)
        } catch (e: Exception) {
            promise.reject("SCAN_ERROR", "扫描启动失败: ${e.message}", e)
        }
    }

    @ReactMethod
    fun stopDualModeScan(promise: Promise) {
        // Stops whichever halves are still flagged as running, unregisters the scan receiver,
        // cancels the timeout and clears isScanning. It runs whether or not a scan is active. It
        // keeps discoveredDevices, so getAllDiscoveredDevices still returns the last results.
        try {
            // 停止BLE扫描
            if (isBleScanning) {
                // Without the permission the scanner is not told to stop, but the flag is still
                // cleared, so later completion checks treat BLE as stopped.
                if (hasBluetoothScanPermission()) {
                    try {
                        bluetoothLeScanner?.stopScan(bleScanCallback)
                    } catch (e: SecurityException) {
                        Log.w(TAG, "停止BLE扫描权限被拒绝: ${e.message}")
                    }
                }
                isBleScanning = false
            }

            // 停止经典蓝牙扫描
            if (isClassicScanning) {
                if (hasBluetoothAdminPermission()) {
                    try {
                        bluetoothAdapter?.cancelDiscovery()
                    } catch (e: SecurityException) {
                        Log.w(TAG, "停止经典蓝牙扫描权限被拒绝: ${e.message}")
                    }
                }
                isClassicScanning = false
            }

            // 注销广播接收器
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException.
                // The broad catch turns that into a log line, so a second stop still resolves.
                reactApplicationContext.unregisterReceiver(classicScanReceiver)
            } catch (e: Exception) {
                Log.w(TAG, "注销接收器失败: ${e.message}")
            }

            // 取消超时
            scanTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }

            isScanning = false
            // The promise is resolved before onDualScanStopped is emitted.
            promise.resolve("双模扫描已停止")
            sendEvent("onDualScanStopped", Arguments.createMap())

        } catch (e: Exception) {
            promise.reject("STOP_SCAN_FAILED", "停止扫描失败: ${e.message}")
        }
    }

    @ReactMethod
    fun getAllDiscoveredDevices(promise: Promise) {
        // Rebuilds every cached address through createClassicDeviceInfo instead of returning the
        // stored maps. Entries found by BLE therefore come back with scanType CLASSIC or BONDED
        // and with bleInfo null. Addresses whose lookup or rebuild throws are skipped with a
        // warning.
        val devices = Arguments.createArray()
        for (deviceId in discoveredDevices.keys) {
            try {
                // The cached RSSI wins. An address with no cached RSSI, such as a bonded device
                // not seen during the scan, reports -50, which calculateSignalLevel maps to the
                // top level 4.
                val rssi = deviceRssiCache[deviceId] ?: -50
                val device = bluetoothAdapter?.getRemoteDevice(deviceId)
                if (device != null) {
                    // getBondedDeviceAddresses queries the adapter again for each entry. It
                    // returns an empty set without connect permission, which makes every entry
                    // CLASSIC.
                    val bonded = getBondedDeviceAddresses().contains(deviceId)
                    val map = if (bonded) createClassicDeviceInfo(device, "BONDED", rssi) else createClassicDeviceInfo(device, "CLASSIC", rssi)
                    devices.pushMap(map)
                }
            } catch (e: Exception) {
                Log.w(TAG, "重新创建设备信息失败: $deviceId", e)
            }
        }
        promise.resolve(devices)
    }

    /**
     * Resolves the address, picks GATT or RFCOMM, and hands the promise to that path, which
     * settles it. A bonded address goes through RFCOMM even for an LE-only device, because the
     * bonded test comes first in the when below. An unbonded device of type LE or DUAL goes
     * through GATT; CLASSIC or UNKNOWN goes through RFCOMM. getRemoteDevice throws on a malformed
     * address, which lands in the CONNECTION_ERROR branch.
     */
    @ReactMethod
    fun connectToDevice(deviceId: String, promise: Promise) {
        try {
            if (!hasBluetoothConnectPermission()) {
                promise.reject("PERMISSION_DENIED", "缺少蓝牙连接权限")
                return
            }

            val device = bluetoothAdapter?.getRemoteDevice(deviceId)
            if (device == null) {
                promise.reject("DEVICE_NOT_FOUND", "设备未找到")
                return
            }

            // 根据配对状态和设备类型决定连接方式
            val deviceType = when {
                getBondedDeviceAddresses().contains(deviceId) -> "BONDED"
                device.type == BluetoothDevice.DEVICE_TYPE_LE ||
                device.type == BluetoothDevice.DEVICE_TYPE_DUAL -> "BLE"
                else -> "CLASSIC"
            }

            Log.d(TAG, "连接设备: $deviceId, 类型: $deviceType")

            when (deviceType) {
                "BLE" -> {
                    // BLE连接逻辑
                    connectToBLEDevice(deviceId, promise)
                }
                "CLASSIC", "BONDED" -> {
                    // 经典蓝牙连接逻辑
                    connectToClassicDevice(deviceId, promise)
                }
                else -> {
                    promise.reject("UNSUPPORTED_TYPE", "不支持的设备类型: $deviceType")
                }
            }

        } catch (e: SecurityException) {
            promise.reject("SECURITY_EXCEPTION", "连接权限被拒绝: ${e.message}", e)
        } catch (e: Exception) {
            promise.reject("CONNECTION_ERROR", "连接失败: ${e.message}", e)
        }
    }

    /**
     * bleConnectCallback removes the GATT entry on STATE_DISCONNECTED. An address whose GATT link
     * has already dropped therefore falls through to the socket lookup and rejects NOT_CONNECTED
     * there.
     */
    @ReactMethod
    fun disconnectDevice(deviceId: String, promise: Promise) {
        try {
            if (!hasBluetoothConnectPermission()) {
                promise.reject("PERMISSION_DENIED", "缺少蓝牙连接权限")
                return
            }

            if (bluetoothAdapter == null) {
                promise.reject("NO_BLUETOOTH", "设备不支持蓝牙")
                return
            }

            // 检查BLE连接: an address without a GATT client is looked up among the classic sockets.
            if (bleGattMap.containsKey(deviceId)) {
                disconnectBleDevice(deviceId, promise)
            } else {
                disconnectClassicDevice(deviceId, promise)
            }

        } catch (e: SecurityException) {
            promise.reject("BLE_DISCONNECT_ERROR", "断开BLE设备连接失败: ${e.message}", e)
        } catch (e: Exception) {
            promise.reject("BLE_DISCONNECT_ERROR", "断开BLE设备连接失败: ${e.message}", e)
        }
    }

    /**
     * Disconnect is issued before close and the map entry is removed last. A repeated call for the
     * same address finds no entry and rejects NOT_CONNECTED.
     */
    private fun disconnectBleDevice(deviceId: String, promise: Promise) {
        try {
            val gatt = bleGattMap[deviceId]
            if (gatt == null) {
                promise.reject("NOT_CONNECTED", "BLE设备未连接")
                return
            }
            gatt.disconnect()
            gatt.close()
            bleGattMap.remove(deviceId)
            promise.resolve("BLE设备已断开连接")
        } catch (e: Exception) {
            promise.reject("BLE_DISCONNECT_ERROR", "断开BLE设备连接失败: ${e.message}", e)
        }
    }

    /**
     * A socket whose isConnected is already false is not closed, only dropped from the map. Only
     * IOException is caught here; any other exception propagates to disconnectDevice, which
     * rejects with its own code.
     */
    private fun disconnectClassicDevice(deviceId: String, promise: Promise) {
        try {
            val socket = classicSocketMap[deviceId]
            if (socket == null) {
                promise.reject("NOT_CONNECTED", "经典蓝牙设备未连接")
                return
            }
            if (socket.isConnected) {
                socket.close()
            }
            classicSocketMap.remove(deviceId)
            promise.resolve("经典蓝牙设备已断开连接")
        } catch (e: IOException) {
            promise.reject("CLASSIC_DISCONNECT_ERROR", "断开经典蓝牙设备连接失败: ${e.message}", e)
        }
    }

    /**
     * Builds the list in two passes, deduplicated by address. The first pass takes devices
     * reported by the A2DP and HFP profile proxies. The second takes bonded classic or dual
     * devices that pass isDeviceActuallyConnected. The call blocks its thread for up to 2 seconds
     * per profile proxy, plus one RFCOMM connect attempt per bonded candidate not already found.
     */
    @ReactMethod
    fun getClassicConnectedDevices(promise: Promise) {
        try {
            if (!hasBluetoothConnectPermission()) {
                promise.reject("PERMISSION_DENIED", "缺少蓝牙连接权限")
                return
            }

            if (bluetoothAdapter == null) {
                promise.reject("NO_BLUETOOTH", "设备不支持蓝牙")
                return
            }

            Log.d(TAG, "开始获取经典蓝牙已连接设备...")

            val connectedDevices = mutableListOf<BluetoothDevice>()
            // Holds the addresses seen so far. A device connected on both A2DP and HFP, or found
            // by both passes, keeps a single entry in connectedDevices.
            val uniqueDeviceAddresses = mutableSetOf<String>()

            // === 1. 通过配置文件检查已连接的经典蓝牙设备 ===
            Log.d(TAG, "=== 第一步：通过配置文件检查连接状态 ===")
            val profileDevices = getConnectedDevicesViaProfilesSync()
            Log.d(TAG, "配置文件检查发现 ${profileDevices.size} 个已连接设备")

            for (device in profileDevices) {
                if (!uniqueDeviceAddresses.contains(device.address)) {
                    connectedDevices.add(device)
                    uniqueDeviceAddresses.add(device.address)
                    // Only the log line uses the name. Without connect permission a fixed text is
                    // logged instead.
                    val deviceName = if (hasBluetoothConnectPermission()) device.name else "无权限获取名称"
                    Log.d(TAG, "通过配置文件发现已连接设备: ${device.address} - $deviceName")
                }
            }

            // === 2. 检查已配对设备中的经典蓝牙连接状态 ===
            Log.d(TAG, "=== 第二步：检查已配对设备中的连接状态 ===")
            // Null when the adapter is null; the ?.forEach then skips the second pass, and the log
            // reports 0.
            val pairedDevices = bluetoothAdapter?.bondedDevices
            Log.d(TAG, "总共发现 ${pairedDevices?.size ?: 0} 个已配对设备")

            pairedDevices?.forEach { device ->
                try {
                    val deviceName = if (hasBluetoothConnectPermission()) device.name else "无权限获取名称"
                    val deviceType = when (device.type) {
                        BluetoothDevice.DEVICE_TYPE_CLASSIC -> "CLASSIC"
                        BluetoothDevice.DEVICE_TYPE_LE -> "LE"
                        BluetoothDevice.DEVICE_TYPE_DUAL -> "DUAL"
                        BluetoothDevice.DEVICE_TYPE_UNKNOWN -> "UNKNOWN"
                        else -> device.type.toString()
                    }
                    val bondState = when (device.bondState) {
                        BluetoothDevice.BOND_BONDED -> "BONDED"
                        BluetoothDevice.BOND_BONDING -> "BONDING"
                        BluetoothDevice.BOND_NONE -> "NONE"
                        else -> device.bondState.toString()
                    }
                    val address = device.address

                    Log.d(TAG, "已配对设备详情: $address - $deviceName, 类型: $deviceType, 绑定状态: $bondState")

                    // 检查是否为经典蓝牙设备（不是纯BLE设备）
                    val isClassicDevice = isClassicDeviceBonded(device)
                    Log.d(TAG, "设备 ${device.address} 是否通过经典蓝牙检查: $isClassicDevice")

                    // LE-only, UNKNOWN and unbonded devices are filtered out before the connection
                    // check, which can open a socket.
                    if (isClassicDevice) {
                        // 检查是否已经在连接列表中
                        if (!uniqueDeviceAddresses.contains(device.address)) {
                            // 检查设备是否真的已连接
                            val isActuallyConnected = isDeviceActuallyConnected(device)
                            Log.d(TAG, "设备 ${device.address} 实际连接状态: $isActuallyConnected")

                            // Only devices that pass the reachability check are added. The result
                            // is not kept between calls, so each call repeats the socket attempts.
                            if (isActuallyConnected) {
                                connectedDevices.add(device)
                                uniqueDeviceAddresses.add(device.address)
                                Log.d(TAG, "通过连接检查发现已连接设备: ${device.address} - $deviceName")
                            }
                        }
                    }
                } catch (e: SecurityException) {
                    Log.w(TAG, "检查设备配对状态权限被拒绝: ${device.address}")
                } catch (e: Exception) {
                    Log.w(TAG, "检查设备配对状态失败: ${device.address}", e)
                }
            }

            // === 3. 返回结果 ===
            Log.d(TAG, "=== 第三步：创建返回结果 ===")
            // Every device is reported with scanType CONNECTED and the default RSSI of -50, since
            // no signal reading is taken here. A device whose map build throws is logged and left
            // out.
            val result = Arguments.createArray()
            for (device in connectedDevices) {
                try {
                    val deviceInfo = createClassicDeviceInfo(device, "CONNECTED")
                    result.pushMap(deviceInfo)
                } catch (e: Exception) {
                    Log.w(TAG, "创建设备信息失败: ${device.address}", e)
                }
            }

            Log.d(TAG, "=== 最终结果：经典蓝牙已连接设备数量: ${result.size()} ===")
            promise.resolve(result)

        } catch (e: SecurityException) {
            promise.reject("SECURITY_EXCEPTION", "获取经典蓝牙连接设备权限被拒绝: ${e.message}", e)
        } catch (e: Exception) {
            promise.reject("GET_CLASSIC_CONNECTED_DEVICES_ERROR", "获取经典蓝牙连接设备失败: ${e.message}", e)
        }
    }

    /**
     * 检查经典蓝牙设备是否已绑定
     */
    private fun isClassicDeviceBonded(device: BluetoothDevice): Boolean {
        // True only for a device that is both BOND_BONDED and of type CLASSIC or DUAL. For
        // example, a bonded DEVICE_TYPE_LE device gives false and a bonded DEVICE_TYPE_DUAL device
        // gives true. A permission error or any other error counts as false.
        return try {
            val isBonded = device.bondState == BluetoothDevice.BOND_BONDED
            val isClassicDevice = device.type == BluetoothDevice.DEVICE_TYPE_CLASSIC ||
                               device.type == BluetoothDevice.DEVICE_TYPE_DUAL

            isBonded && isClassicDevice
        } catch (e: SecurityException) {
            Log.w(TAG, "检查设备连接状态权限被拒绝: ${device.address}")
            false
        } catch (e: Exception) {
            Log.w(TAG, "检查设备连接状态异常: ${device.address}", e)
            false
        }
    }

    /**
     * 检查设备是否真的已连接
     */
    private fun isDeviceActuallyConnected(device: BluetoothDevice): Boolean {
        // All three checks are evaluated before two of them are combined. The RFCOMM attempt in
        // isDeviceResponsive therefore runs even when an earlier check is already true, and each
        // call can block on a socket connect.
        return try {
            Log.d(TAG, "开始检查设备 ${device.address} 的实际连接状态...")

            // 方法1: 检查设备是否在范围内
            val isInRange = isDeviceInRange(device)
            Log.d(TAG, "设备 ${device.address} 是否在范围内: $isInRange")

            // 方法2: 检查设备是否有可用的服务
            val hasServices = hasDeviceServices(device)
            Log.d(TAG, "设备 ${device.address} 是否有可用服务: $hasServices")

            // 方法3: 尝试建立RFCOMM连接测试设备响应
            val canRespond = isDeviceResponsive(device)
            Log.d(TAG, "设备 ${device.address} 是否响应: $canRespond")

            // 在范围内或能响应，就认为设备已连接. The cached service list is there whether or not the
            // device is reachable, so it is only logged.
            val isConnected = isInRange || canRespond
            Log.d(TAG, "设备 ${device.address} 综合连接状态: $isConnected")

            // The result is isInRange OR canRespond. A link that is down but answers the RFCOMM
            // probe gives true. A link that is down and fails the probe gives false, whatever
            // hasServices found.
            isConnected
        } catch (e: Exception) {
            Log.w(TAG, "检查设备实际连接状态异常: ${device.address}", e)
            false
        }
    }

    /**
     * 检查设备是否在范围内
     */
    private fun isDeviceInRange(device: BluetoothDevice): Boolean {
        // invoke returns a boxed value, and == true maps null or a non-Boolean to false. A missing
        // or inaccessible method lands in the catch and is also false.
        return try {
            // A device is in range while its link is up. isConnected is hidden API, so it is called
            // by reflection.
            device.javaClass.getMethod("isConnected").invoke(device) == true
        } catch (e: Exception) {
            Log.w(TAG, "检查设备范围异常: ${device.address}", e)
            false
        }
    }

    /**
     * 检查设备是否有可用服务
     */
    private fun hasDeviceServices(device: BluetoothDevice): Boolean {
        // device.uuids returns the service UUIDs the system has cached for the device; null and
        // empty both give false.
        return try {
            // 尝试获取设备的UUID列表
            val uuids = device.uuids
            val hasUuids = uuids != null && uuids.isNotEmpty()
            Log.d(TAG, "设备 ${device.address} UUID数量: ${uuids?.size ?: 0}")
            hasUuids
        } catch (e: SecurityException) {
            Log.w(TAG, "获取设备服务权限被拒绝: ${device.address}")
            false
        } catch (e: Exception) {
            Log.w(TAG, "检查设备服务异常: ${device.address}", e)
            false
        }
    }

    /**
     * 检查设备是否响应
     */
    private fun isDeviceResponsive(device: BluetoothDevice): Boolean {
        // connect() blocks the calling thread until the link is up or an IOException is thrown. A
        // successful probe is closed at once, so its only effect is the yes/no answer. Any
        // failure, including a permission error, is logged at debug level and reported as false.
        // The socket is declared outside the try so the catch can close a half-open socket.
        var socket: BluetoothSocket? = null
        return try {
            // 尝试通过创建socket来测试设备响应
            socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
            )
            socket.connect()

            // 如果能连接上，说明设备有响应
            val isResponsive = socket.isConnected
            socket.close()

            Log.d(TAG, "设备 ${device.address} 响应测试结果: $isResponsive")
            isResponsive
        } catch (e: Exception) {
            // 连接失败可能意味着设备不可用，但这不是最终判断
            Log.d(TAG, "设备 ${device.address} 响应测试失败: ${e.message}")
            try { socket?.close() } catch (_: IOException) { }
            false
        }
    }

    /**
     * 通过A2DP和HFP配置文件同步获取已连接设备
     */
    private fun getConnectedDevicesViaProfilesSync(): List<BluetoothDevice> {
        // A2DP is queried before HFP, and the lists are concatenated without deduplication. A
        // device on both profiles appears twice, and getClassicConnectedDevices removes the
        // repeat.
        val devices = mutableListOf<BluetoothDevice>()
        try {
            Log.d(TAG, "检查A2DP配置文件...")
            val a2dpDevices = getConnectedDevicesFromProfile(BluetoothProfile.A2DP)
            Log.d(TAG, "A2DP配置文件发现 ${a2dpDevices.size} 个已连接设备")
            devices.addAll(a2dpDevices)

            Log.d(TAG, "检查HFP配置文件...")
            val hfpDevices = getConnectedDevicesFromProfile(BluetoothProfile.HEADSET)
            Log.d(TAG, "HFP配置文件发现 ${hfpDevices.size} 个已连接设备")
            devices.addAll(hfpDevices)
        } catch (e: Exception) {
            Log.e(TAG, "通过配置文件检查连接设备失败", e)
        }
        return devices
    }

    /**
     * 获取指定配置文件的已连接设备，最多等待2秒
     */
    private fun getConnectedDevicesFromProfile(profile: Int): List<BluetoothDevice> {
        // devices, lock and proxyConnected are handed to ProfileConfigServiceListener. Whatever
        // that listener has placed in devices by the time the wait ends is returned.
        // getProfileProxy answers asynchronously, which is why this method waits.
        val devices = mutableListOf<BluetoothDevice>()
        val lock = Object()
        val proxyConnected = AtomicBoolean(false)
        val profileName = when (profile) {
            BluetoothProfile.HEADSET -> "HFP"
            BluetoothProfile.A2DP -> "A2DP"
            else -> "UNKNOWN($profile)"
        }
        Log.d(TAG, "开始获取 $profileName 配置文件的已连接设备...")

        try {
            bluetoothAdapter?.getProfileProxy(
                reactApplicationContext,
                ProfileConfigServiceListener(lock, profileName, devices, this, proxyConnected),
                profile
            )

            // The flag is read under the lock before waiting, so an answer that arrived between
            // getProfileProxy and this point skips the wait. Otherwise wait(2000) returns on a
            // notify of lock or after 2000 ms, whichever comes first. On timeout the list is
            // returned as it stands, possibly empty.
            synchronized(lock) {
                if (!proxyConnected.get()) {
                    try {
                        Log.d(TAG, "等待 $profileName 配置文件连接...")
                        lock.wait(2000)
                        if (!proxyConnected.get()) {
                            Log.w(TAG, "等待 $profileName 配置文件连接超时")
                        }
                    } catch (e: InterruptedException) {
                        Log.w(TAG, "等待 $profileName 配置文件连接被中断")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取 $profileName 配置文件连接设备异常", e)
        }

        Log.d(TAG, "$profileName 配置文件检查完成，共找到 ${devices.size} 个设备")
        return devices
    }

    /**
     * Combines GATT-connected devices from BluetoothManager with A2DP-connected devices into
     * connectedDevices, BLE entries first. Every bonded device is listed separately under
     * bondedDevices. The A2DP query can hold the call for up to 2 seconds.
     */
    @ReactMethod
    fun getConnectedDevices(promise: Promise) {
        try {
            if (!hasBluetoothConnectPermission()) {
                promise.reject("PERMISSION_DENIED", "缺少蓝牙连接权限")
                return
            }

            if (bluetoothAdapter == null) {
                promise.reject("NO_BLUETOOTH", "设备不支持蓝牙")
                return
            }

            val result = Arguments.createMap()
            
            // 获取BLE连接设备
            val bleDevices = Arguments.createArray()
            val systemBleDevices = (reactApplicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
                .getConnectedDevices(BluetoothProfile.GATT)
            
            // 获取经典蓝牙连接设备（使用A2DP配置文件）
            val classicDevices = mutableListOf<BluetoothDevice>()
            
            // 使用A2DP配置文件获取连接设备 (the proxy answers later, so this waits for it)
            classicDevices.addAll(getConnectedDevicesFromProfile(BluetoothProfile.A2DP))
            
            // 处理BLE设备
            for (device in systemBleDevices) {
                // GATT-connected devices have no scan data, so createBleDeviceInfo receives a
                // ScanResult built with RSSI -127 and timestamp 0. It then reports signalLevel 0
                // and the weakest strength label for every such device.
                val scanResult = ScanResult(device, null, -127, 0)
                bleDevices.pushMap(createBleDeviceInfo(device, scanResult))
            }
            
            // 处理经典蓝牙设备
            for (device in classicDevices) {
                val deviceInfo = createClassicDeviceInfo(device, "CLASSIC")
                // 避免重复添加BLE设备
                var isDuplicate = false
                // Checks against every entry already in the array. An A2DP device that is also
                // GATT-connected keeps its BLE map, and its classic map is dropped.
                for (i in 0 until bleDevices.size()) {
                    val existingDevice = bleDevices.getMap(i)
                    if (existingDevice?.getString("id") == device.address) {
                        isDuplicate = true
                        break
                    }
                }
                if (!isDuplicate) {
                    bleDevices.pushMap(deviceInfo)
                }
            }
            
            // 获取已配对设备
            val bondedDevices = Arguments.createArray()
            // Null when the adapter is null, which leaves bondedDevices empty.
            val bondedDevicesSet = bluetoothAdapter?.bondedDevices
            bondedDevicesSet?.forEach { device ->
                bondedDevices.pushMap(createClassicDeviceInfo(device, "BONDED"))
            }
            
            // The connectedDevices array holds the GATT devices followed by the A2DP devices not
            // already present.
            result.putArray("connectedDevices", bleDevices)
            result.putArray("bondedDevices", bondedDevices)
            
            promise.resolve(result)

        } catch (e: SecurityException) {
            promise.reject("SECURITY_EXCEPTION", "获取连接设备权限被拒绝: ${e.message}", e)
        } catch (e: Exception) {
            promise.reject("GET_CONNECTED_DEVICES_ERROR", "获取连接设备失败: ${e.message}", e)
        }
    }

    /**
     * A disabled adapter does not reject: both states resolve with a message string. Only a
     * missing adapter or an exception rejects.
     */
    @ReactMethod
    fun requestEnableBluetooth(promise: Promise) {
        try {
            if (bluetoothAdapter == null) {
                promise.reject("NO_BLUETOOTH", "设备不支持蓝牙")
                return
            }
            
            if (bluetoothAdapter!!.isEnabled) {
                promise.resolve("蓝牙已启用")
                return
            }
            
            // 在Android上我们不能直接启用蓝牙，需要用户通过系统设置
            // 这里返回当前状态，让JavaScript端决定如何处理
            promise.resolve("蓝牙未启用")
        } catch (e: Exception) {
            promise.reject("REQUEST_ENABLE_ERROR", "检查蓝牙状态失败: ${e.message}", e)
        }
    }

    /**
     * Every failure, including the two early returns, becomes an onBleScanFailed event with a
     * reason string and leaves isBleScanning false. startDualModeScan's promise is not affected.
     */
    private fun startBLEScan(options: ReadableMap?) {
        try {
            if (!hasBluetoothScanPermission()) {
                Log.w(TAG, "缺少BLE扫描权限")
                val reason = Arguments.createMap().apply { putString("reason", "缺少BLUETOOTH_SCAN权限") }
                sendEvent("onBleScanFailed", reason)
                return
            }

            if (bluetoothLeScanner == null) {
                val reason = Arguments.createMap().apply { putString("reason", "BLE扫描器不可用") }
                sendEvent("onBleScanFailed", reason)
                return
            }

            // 构建扫描设置
            val settingsBuilder = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                .setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
                .setReportDelay(500)

            // With legacy set to false the scanner reports extended advertisements as well as
            // legacy ones, which also lets the PHY_LE_ALL_SUPPORTED setting apply. With the 500 ms
            // report delay, results are delivered in batches to onBatchScanResults.
            settingsBuilder.setLegacy(false)

            val scanSettings = settingsBuilder.build()

            // A null filter list matches every advertiser. stopScan must receive this same
            // bleScanCallback instance, and every stop path passes it.
            bluetoothLeScanner!!.startScan(null, scanSettings, bleScanCallback)
            isBleScanning = true

            sendEvent("onBleScanStarted", Arguments.createMap())
            Log.d(TAG, "BLE扫描已开始")

        } catch (e: SecurityException) {
            Log.e(TAG, "BLE扫描权限被拒绝", e)
            val reason = Arguments.createMap().apply { putString("reason", "权限被拒绝: ${e.message}") }
            sendEvent("onBleScanFailed", reason)
        } catch (e: Exception) {
            Log.e(TAG, "BLE扫描启动失败", e)
            val reason = Arguments.createMap().apply { putString("reason", "启动失败: ${e.message}") }
            sendEvent("onBleScanFailed", reason)
        }
    }

    /**
     * Cancels any discovery already in progress, then asks the adapter to start a new one.
     * startDiscovery only queues the request. isClassicScanning is set later by the
     * ACTION_DISCOVERY_STARTED broadcast, so a false return here is only logged and leaves the
     * flag false.
     */
    private fun startClassicScan() {
        try {
            if (!hasBluetoothAdminPermission()) {
                Log.w(TAG, "缺少经典蓝牙扫描权限")
                return
            }

            if (bluetoothAdapter!!.isDiscovering) {
                bluetoothAdapter!!.cancelDiscovery()
            }

            if (bluetoothAdapter!!.startDiscovery()) {
                Log.d(TAG, "经典蓝牙扫描已开始")
            } else {
                Log.w(TAG, "经典蓝牙扫描启动失败")
            }

        } catch (e: SecurityException) {
            Log.e(TAG, "经典蓝牙扫描权限被拒绝", e)
        } catch (e: Exception) {
            Log.e(TAG, "经典蓝牙扫描启动失败", e)
        }
    }

    /**
     * Publishes every bonded device into discoveredDevices and as an onDeviceFound event with
     * scanType BONDED, then sends the count. No RSSI is cached for these devices. The first BLE or
     * classic sighting of the same address during the scan therefore always replaces the entry
     * with a BLE or CLASSIC map, and checkScanComplete counts it under its new type.
     */
    private fun loadBondedDevices() {
        try {
            if (!hasBluetoothConnectPermission()) {
                Log.w(TAG, "缺少获取已配对设备权限")
                return
            }

            val bondedDevices = bluetoothAdapter!!.bondedDevices
            var loadedCount = 0

            bondedDevices.forEach { device ->
                try {
                    val deviceInfo = createClassicDeviceInfo(device, "BONDED")
                    discoveredDevices[device.address] = deviceInfo
                    sendEvent("onDeviceFound", deviceInfo)
                    // Counts only devices whose map was stored and emitted; a device whose
                    // processing throws SecurityException is skipped.
                    loadedCount++
                } catch (e: SecurityException) {
                    Log.w(TAG, "获取已配对设备信息权限被拒绝: ${e.message}")
                }
            }

            sendEvent("onBondedDevicesLoaded", Arguments.createMap().apply {
                putInt("count", loadedCount)
            })

            Log.d(TAG, "已加载 $loadedCount 个已配对设备")

        } catch (e: SecurityException) {
            Log.e(TAG, "获取已配对设备权限被拒绝", e)
        } catch (e: Exception) {
            Log.e(TAG, "加载已配对设备失败", e)
        }
    }

    /**
     * The same instance is given to startScan and to every stopScan call. Single and batched
     * results both go through handleBleDevice, so they get the same RSSI filtering.
     */
    private val bleScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handleBleDevice(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { result ->
                handleBleDevice(result)
            }
        }

        // The BLE flag is cleared before checkScanComplete, so the dual scan completes at once if
        // classic discovery has already finished. Codes outside the listed ones map to the generic
        // message, and the raw code is still passed on.
        override fun onScanFailed(errorCode: Int) {
            isBleScanning = false
            val errorMessage = when (errorCode) {
                SCAN_FAILED_ALREADY_STARTED -> "BLE扫描已在进行中"
                SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "应用注册失败"
                SCAN_FAILED_INTERNAL_ERROR -> "内部错误"
                SCAN_FAILED_FEATURE_UNSUPPORTED -> "设备不支持BLE扫描"
                SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES -> "硬件资源不足"
                SCAN_FAILED_SCANNING_TOO_FREQUENTLY -> "扫描过于频繁"
                else -> "未知错误"
            }
            sendScanError("BLE扫描失败: $errorMessage", errorCode)
            checkScanComplete()
        }
    }

    /**
     * GATT callbacks arrive on a Bluetooth binder thread, not the main thread. Each callback turns
     * a state change or a GATT result into an event keyed by device address.
     */
    private val bleConnectCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            val device = gatt?.device ?: run {
                Log.w(TAG, "BLE连接状态改变，但设备为空")
                return
            }
            // Connection events carry no signal data, so every event below reports RSSI -127 and
            // signalLevel 0.
            val placeholderResult = ScanResult(device, null, -127, 0)
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.d(TAG, "BLE设备连接成功: ${device.address}")
                    sendEvent("onDeviceConnected", createBleDeviceInfo(device, placeholderResult))
                    // Service discovery starts only on STATE_CONNECTED, and its outcome arrives in
                    // onServicesDiscovered.
                    gatt.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.d(TAG, "BLE设备断开连接: ${device.address}")
                    // Once the entry is removed, a later disconnectDevice for this address no
                    // longer finds a GATT client.
                    bleGattMap.remove(device.address)
                    sendEvent("onDeviceDisconnected", createBleDeviceInfo(device, placeholderResult))
                }
                BluetoothProfile.STATE_CONNECTING -> {
                    Log.d(TAG, "BLE设备正在连接: ${device.address}")
                    sendEvent("onDeviceConnecting", createBleDeviceInfo(device, placeholderResult))
                }
                BluetoothProfile.STATE_DISCONNECTING -> {
                    Log.d(TAG, "BLE设备正在断开连接: ${device.address}")
                    sendEvent("onDeviceDisconnecting", createBleDeviceInfo(device, placeholderResult))
                }
            }
            // The event above is sent whatever the status. A non-success status is only logged, so
            // JavaScript sees the state but not the status code.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "BLE连接状态改变出现错误，状态码: $status")
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            val device = gatt?.device ?: return
            Log.d(TAG, "BLE服务发现完成: ${device.address}, 状态: $status")
            // A failed discovery sends no event, so a listener waiting for onBleServicesDiscovered
            // receives nothing on failure.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                val services = gatt.services
                val servicesArray = Arguments.createArray()
                for (service in services) {
                    // 创建每个服务的信息
                    val serviceInfo = Arguments.createMap()
                    serviceInfo.putString("uuid", service.uuid.toString())
                    // 通过反射获取isPrimary属性，失败时默认为主服务
                    val isPrimary = try {
                        // isPrimary is looked up by reflection. Any failure, including a missing
                        // method, reports the service as primary.
                        val method = service.javaClass.getMethod("isPrimary")
                        method.invoke(service) as Boolean
                    } catch (e: Exception) {
                        true
                    }
                    serviceInfo.putBoolean("isPrimary", isPrimary)

                    // 创建每个特征信息
                    val characteristicsArray = Arguments.createArray()
                    for (characteristic in service.characteristics) {
                        val characteristicInfo = Arguments.createMap()
                        characteristicInfo.putString("uuid", characteristic.uuid.toString())
                        // Properties are sent both as the raw bit mask and as text, so JavaScript
                        // can test bits or display names.
                        characteristicInfo.putInt("properties", characteristic.properties)
                        characteristicInfo.putString("permissions", getCharacteristicPermissions(characteristic.permissions))
                        characteristicInfo.putString("propertiesDesc", getCharacteristicProperties(characteristic.properties))

                        // 描述符数组
                        val descriptorsArray = Arguments.createArray()
                        for (descriptor in characteristic.descriptors) {
                            val descriptorInfo = Arguments.createMap()
                            descriptorInfo.putString("uuid", descriptor.uuid.toString())
                            descriptorsArray.pushMap(descriptorInfo)
                        }
                        characteristicInfo.putArray("descriptors", descriptorsArray)
                        characteristicsArray.pushMap(characteristicInfo)
                    }
                    serviceInfo.putArray("characteristics", characteristicsArray)
                    servicesArray.pushMap(serviceInfo)
                }
                val event = Arguments.createMap().apply {
                    putString("deviceId", device.address)
                    putArray("services", servicesArray)
                }
                sendEvent("onBleServicesDiscovered", event)
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicRead(gatt, characteristic, status)
            val device = gatt?.device ?: return
            val char = characteristic ?: return
            val event = Arguments.createMap().apply {
                putString("deviceId", device.address)
                putString("serviceUuid", char.service.uuid.toString())
                putString("characteristicUuid", char.uuid.toString())
                putInt("status", status)
                // status is always present. value, encoded as Base64 without line breaks, is added
                // only on GATT_SUCCESS.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    putString("value", Base64.encodeToString(char.value, Base64.NO_WRAP))
                }
            }
            sendEvent("onBleCharacteristicRead", event)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            val device = gatt?.device ?: return
            val char = characteristic ?: return
            val event = Arguments.createMap().apply {
                putString("deviceId", device.address)
                putString("serviceUuid", char.service.uuid.toString())
                putString("characteristicUuid", char.uuid.toString())
                putInt("status", status)
            }
            sendEvent("onBleCharacteristicWrite", event)
        }

        // A notification always carries the value, encoded the same way as a successful read.
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            super.onCharacteristicChanged(gatt, characteristic)
            val device = gatt?.device ?: return
            val char = characteristic ?: return
            val event = Arguments.createMap().apply {
                putString("deviceId", device.address)
                putString("serviceUuid", char.service.uuid.toString())
                putString("characteristicUuid", char.uuid.toString())
                putString("value", Base64.encodeToString(char.value, Base64.NO_WRAP))
            }
            sendEvent("onBleCharacteristicChanged", event)
        }
    }

    /**
     * Handles ACL link broadcasts for any remote device, not only those connected through this
     * module. The events reuse the classic map shape with scanType CLASSIC.
     */
    private val classicConnectReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    device?.let {
                        Log.d(TAG, "经典蓝牙设备连接成功: ${it.address}")
                        sendEvent("onDeviceConnected", createClassicDeviceInfo(it, "CLASSIC"))
                    }
                }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    device?.let {
                        Log.d(TAG, "经典蓝牙设备断开连接: ${it.address}")
                        sendEvent("onDeviceDisconnected", createClassicDeviceInfo(it, "CLASSIC"))
                        // Dropping the entry makes a following disconnectDevice for this address
                        // reject NOT_CONNECTED.
                        classicSocketMap.remove(it.address)
                    }
                }
                BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED -> {
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    device?.let {
                        Log.d(TAG, "经典蓝牙设备请求断开连接: ${it.address}")
                        sendEvent("onDeviceDisconnecting", createClassicDeviceInfo(it, "CLASSIC"))
                    }
                }
            }
        }
    }

    /**
     * The connection receiver is registered once, by the first connectToDevice.
     */
    private var isConnectReceiverRegistered = false

    /**
     * Registers on the first call only, and later calls ignore their filter. Both connect paths
     * pass the same three ACL actions.
     */
    private fun registerConnectReceiver(filter: IntentFilter) {
        if (!isConnectReceiverRegistered) {
            reactApplicationContext.registerReceiver(classicConnectReceiver, filter)
            isConnectReceiverRegistered = true
        }
    }

    /**
     * Registered for each scan in startDualModeScan and unregistered by stop, timeout or
     * stopScanInternal. A scan that completed by itself leaves it registered until the next scan.
     */
    private val classicScanReceiver = object : BroadcastReceiver() {
        // Runs on the main thread for each broadcast. ACTION_FOUND feeds handleClassicDevice. The
        // discovery start and finish actions drive isClassicScanning, and the finish action also
        // triggers the completion check.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    
                    // EXTRA_RSSI is a short. Short.MIN_VALUE is the default when the extra is
                    // absent, and it is turned into a null RSSI below.
                    val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
                    device?.let {
                        // 打印更详细的设备与 Intent 附加信息
                        val name = try {
                            if (hasBluetoothConnectPermission()) it.name else null
                        } catch (_: SecurityException) { null }
                        // 只有在名字存在且非空时才打印详细信息，减少日志数量
                        if (!name.isNullOrBlank()) {
                            // The detailed log line is built only for named devices. It appends
                            // every extra in the intent, with byte arrays shown as hex through
                            // bytesToHex.
                            val sb = StringBuilder()
                            sb.append("[ClassicScanReceiver] ")
                            val type = when (it.type) {
                                BluetoothDevice.DEVICE_TYPE_CLASSIC -> "CLASSIC"
                                BluetoothDevice.DEVICE_TYPE_LE -> "LE"
                                BluetoothDevice.DEVICE_TYPE_DUAL -> "DUAL"
                                BluetoothDevice.DEVICE_TYPE_UNKNOWN -> "UNKNOWN"
                                else -> it.type.toString()
                            }
                            val bondState = when (it.bondState) {
                                BluetoothDevice.BOND_BONDED -> "BONDED"
                                BluetoothDevice.BOND_BONDING -> "BONDING"
                                BluetoothDevice.BOND_NONE -> "NONE"
                                else -> it.bondState.toString()
                            }
                            val deviceClass = try {
                                it.bluetoothClass?.deviceClass
                            } catch (_: SecurityException) { null }

                            sb.append("Device: address=${it.address}, name=$name, type=$type, bond=$bondState, class=$deviceClass")

                            // 额外打印 Intent 的全部 Extras
                            try {
                                val extras = intent.extras
                                if (extras != null) {
                                    val keys = extras.keySet()
                                    sb.append(" | Extras: ")
                                    for (k in keys) {
                                        val v = extras.get(k)
                                        val vStr = when (v) {
                                            is ByteArray -> {
                                                val hex = bytesToHex(v)
                                                "ByteArray(len=${v.size}) hex=$hex"
                                            }
                                            is IntArray -> "IntArray(len=${v.size})"
                                            is ShortArray -> "ShortArray(len=${v.size})"
                                            else -> v?.toString() ?: "null"
                                        }
                                        sb.append("$k=$vStr ")
                                    }
                                }
                            } catch (_: Exception) {
                                sb.append(" | Extras: <error>")
                            }
                            Log.d(TAG, sb.toString())
                        }

                        // Called for every found device, named or not; the name test only limits
                        // logging.
                        handleClassicDevice(it, if (rssi != Short.MIN_VALUE) rssi.toInt() else null)
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                    isClassicScanning = true
                    sendEvent("onClassicScanStarted", Arguments.createMap())
                }
                // Clearing the flag first lets checkScanComplete finish the dual scan when BLE has
                // already stopped. While the BLE scan is still flagged as running, the end of
                // discovery leaves the dual scan open until stop or timeout.
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    isClassicScanning = false
                    sendEvent("onClassicScanFinished", Arguments.createMap())
                    checkScanComplete()
                }
            }
        }
    }

    // 经典蓝牙Socket连接
    private val classicSocketMap = ConcurrentHashMap<String, BluetoothSocket>()

    /**
     * The RSSI rule turns the continuous BLE stream into occasional updates. The first sighting of
     * an address is always stored and emitted. If the cached value is -70, a reading of -74
     * differs by 4 and is ignored; -76 differs by 6, so it replaces the map and the cache and is
     * emitted. The event carries its own freshly built map, separate from the stored one.
     */
    private fun handleBleDevice(result: ScanResult) {
        val scanRecord = result.scanRecord
        val device = result.device
        val deviceName = try {
            if (hasBluetoothConnectPermission()) device.name else null
        } catch (e: SecurityException) {
            null
        }

        // 只有在设备名字存在时才打印详细日志，减少日志数量
        if (!deviceName.isNullOrBlank()) {
            logScanResultDetails("BleScanCallback", result)
        }

        val existingRssi = deviceRssiCache[device.address]
        if (existingRssi == null || Math.abs(result.rssi - existingRssi) > 5) {
            discoveredDevices[device.address] = createBleDeviceInfo(device, result)
            deviceRssiCache[device.address] = result.rssi
            sendEvent("onDeviceFound", createBleDeviceInfo(device, result))
        }
    }

    private fun handleClassicDevice(device: BluetoothDevice, rssi: Int?) {
        // 经典蓝牙设备不显示BLE相关信息
        val existingRssi = deviceRssiCache[device.address]
        // Uses the same 5 dBm rule as BLE, plus null handling. An address with a cached RSSI
        // ignores a null reading. An address with no cached RSSI is stored and emitted even when
        // the reading is null; because null is never cached, each such broadcast emits again. With
        // -60 cached, a reading of -67 differs by 7 and updates the entry.
        if (existingRssi == null || (rssi != null && Math.abs(rssi - existingRssi) > 5)) {
            val deviceInfo = createClassicDeviceInfo(device, "CLASSIC", rssi)
            discoveredDevices[device.address] = deviceInfo
            if (rssi != null) {
                deviceRssiCache[device.address] = rssi
            }
            sendEvent("onDeviceFound", createClassicDeviceInfo(device, "CLASSIC", rssi))
        }
    }

    /**
     * Builds the BLE map: name and displayName (displayName falls back to the address when there
     * is no name or no permission), RSSI with level and label, discovery time in milliseconds, a
     * bleInfo sub-map and a null classicInfo. A SecurityException stops filling and returns the
     * map as built so far.
     */
    private fun createBleDeviceInfo(device: BluetoothDevice, scanResult: ScanResult): WritableMap {
        val deviceMap = Arguments.createMap()
        val currentTime = System.currentTimeMillis().toDouble()

        try {
            val deviceName = if (hasBluetoothConnectPermission()) device.name else null

            deviceMap.putString("id", device.address)

            // 处理名称 - 如果有名称就显示名称，否则显示null（不显示"未知设备"）
            if (deviceName != null) {
                deviceMap.putString("name", deviceName)
                deviceMap.putString("displayName", deviceName)
            } else {
                deviceMap.putNull("name")
                // 对于没有名称的设备，使用MAC地址作为显示名称
                deviceMap.putString("displayName", device.address)
            }

            deviceMap.putString("mac", device.address)
            deviceMap.putString("scanType", "BLE")

            // RSSI和信号强度
            deviceMap.putInt("rssi", scanResult.rssi)
            deviceMap.putInt("signalLevel", calculateSignalLevel(scanResult.rssi))
            deviceMap.putString("signalStrength", getSignalStrength(scanResult.rssi))

            // 时间戳
            deviceMap.putDouble("discoveredAt", currentTime)

            // BLE特有信息
            val bleInfo = Arguments.createMap()
            bleInfo.putBoolean("connectable", scanResult.isConnectable)
            bleInfo.putBoolean("legacy", scanResult.isLegacy)
            bleInfo.putLong("timestampNanos", scanResult.timestampNanos)
            bleInfo.putInt("primaryPhy", scanResult.primaryPhy)
            bleInfo.putInt("secondaryPhy", scanResult.secondaryPhy)
            // txPower is written only when the advertisement carried it, so JavaScript must treat
            // the key as optional.
            if (scanResult.txPower != ScanResult.TX_POWER_NOT_PRESENT) {
                bleInfo.putInt("txPower", scanResult.txPower)
            }
            deviceMap.putMap("bleInfo", bleInfo)

            // 经典蓝牙信息为null
            deviceMap.putNull("classicInfo")

        } catch (e: SecurityException) {
            Log.w(TAG, "创建BLE设备信息时权限被拒绝: ${e.message}")
        }

        return deviceMap
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first, and masking with 0xFF stops
     * negative bytes from sign-extending. For example, 0x0A and -1 give "0AFF". An empty array
     * gives an empty string, and null gives the text null.
     */
    private fun bytesToHex(bytes: ByteArray?): String {
        if (bytes == null) return "null"
        val hexChars = CharArray(bytes.size * 2)
        val hex = "0123456789ABCDEF".toCharArray()
        for (i in bytes.indices) {
            val v = bytes[i].toInt() and 0xFF
            hexChars[i * 2] = hex[v ushr 4]
            hexChars[i * 2 + 1] = hex[v and 0x0F]
        }
        return String(hexChars)
    }

    /**
     * Logs each extra on its own line, formatted as in the scan receiver. Byte arrays show length
     * and hex, int and short arrays show length only, and anything else uses toString. A failure
     * reading the bundle is logged, not thrown.
     */
    private fun logIntentExtras(prefix: String, intent: Intent) {
        try {
            val b = intent.extras
            if (b == null) {
                Log.d(TAG, "[$prefix] Intent extras: null")
                return
            }
            val keys = b.keySet()
            Log.d(TAG, "[$prefix] Intent extras keys: ${keys}")
            for (k in keys) {
                val v = b.get(k)
                val vStr = when (v) {
                    is ByteArray -> {
                        val hex = bytesToHex(v)
                        "ByteArray(len=${v.size}) hex=${hex}"
                    }
                    is IntArray -> "IntArray(len=${v.size})"
                    is ShortArray -> "ShortArray(len=${v.size})"
                    else -> v?.toString() ?: "null"
                }
                Log.d(TAG, "[$prefix] extra[$k] = $vStr")
            }
        } catch (e: Exception) {
            Log.w(TAG, "[$prefix] 读取 Intent extras 失败: ${e.message}")
        }
    }

    /**
     * Writes one debug line per device. The name is shown only with connect permission, and a
     * SecurityException while reading the class leaves it null.
     */
    private fun logBluetoothDeviceDetails(prefix: String, device: BluetoothDevice) {
        try {
            val hasConnect = hasBluetoothConnectPermission()
            val name = if (hasConnect) device.name else null
            val type = when (device.type) {
                BluetoothDevice.DEVICE_TYPE_CLASSIC -> "CLASSIC"
                BluetoothDevice.DEVICE_TYPE_LE -> "LE"
                BluetoothDevice.DEVICE_TYPE_DUAL -> "DUAL"
                BluetoothDevice.DEVICE_TYPE_UNKNOWN -> "UNKNOWN"
                else -> device.type.toString()
            }
            val bond = when (device.bondState) {
                BluetoothDevice.BOND_BONDED -> "BONDED"
                BluetoothDevice.BOND_BONDING -> "BONDING"
                BluetoothDevice.BOND_NONE -> "NONE"
                else -> device.bondState.toString()
            }
            var classOfDevice: Int? = null
            try {
                classOfDevice = device.bluetoothClass?.deviceClass
            } catch (_: SecurityException) {}
            Log.d(TAG, "[$prefix] Device: address=${device.address}, name=${name ?: "<no-permission-or-null>"}, type=$type, bond=$bond, class=$classOfDevice")
        } catch (e: Exception) {
            Log.w(TAG, "[$prefix] 打印设备信息失败: ${e.message}")
        }
    }

    /**
     * Flattens a scan result and its advertisement record into one debug line. Any exception,
     * including a permission failure while reading the name, becomes a warning.
     */
    private fun logScanResultDetails(prefix: String, result: ScanResult) {
        try {
            val device = result.device
            val hasConnect = hasBluetoothConnectPermission()
            val name = if (hasConnect) device.name else null
            val type = when (device.type) {
                BluetoothDevice.DEVICE_TYPE_CLASSIC -> "CLASSIC"
                BluetoothDevice.DEVICE_TYPE_LE -> "LE"
                BluetoothDevice.DEVICE_TYPE_DUAL -> "DUAL"
                BluetoothDevice.DEVICE_TYPE_UNKNOWN -> "UNKNOWN"
                else -> device.type.toString()
            }
            val bond = when (device.bondState) {
                BluetoothDevice.BOND_BONDED -> "BONDED"
                BluetoothDevice.BOND_BONDING -> "BONDING"
                BluetoothDevice.BOND_NONE -> "NONE"
                else -> device.bondState.toString()
            }
            var classOfDevice: Int? = null
            try {
                classOfDevice = device.bluetoothClass?.deviceClass
            } catch (_: SecurityException) {}

            val sb = StringBuilder()
            sb.append("[$prefix] Device: address=${device.address}, name=${name ?: "<no-permission-or-null>"}, type=$type, bond=$bond, class=$classOfDevice")
            sb.append(" | RSSI=${result.rssi}")
            sb.append(", tsNanos=${result.timestampNanos}")
            sb.append(", connectable=${result.isConnectable}")
            sb.append(", legacy=${result.isLegacy}")
            sb.append(", primaryPhy=${result.primaryPhy}")
            sb.append(", secondaryPhy=${result.secondaryPhy}")
            if (result.txPower != ScanResult.TX_POWER_NOT_PRESENT) sb.append(", txPower=${result.txPower}")

            val record = result.scanRecord
            if (record != null) {
                sb.append(" | DeviceName: ${record.deviceName}")
                val serviceUuidsStr = record.serviceUuids?.joinToString() ?: "<empty>"
                sb.append(" | ServiceUUIDs: $serviceUuidsStr")
                // Manufacturer specific data
                val manuf = record.manufacturerSpecificData
                // Each manufacturer-specific entry is logged under its integer key, with its
                // payload in hex.
                if (manuf.size() > 0) {
                    for (i in 0 until manuf.size()) {
                        val key = manuf.keyAt(i)
                        val hex = bytesToHex(manuf.valueAt(i))
                        sb.append(" | MfgData[$key]=$hex")
                    }
                } else {
                    sb.append(" | MfgData: <empty>")
                }
                // Service data
                val svcData = record.serviceData
                if (svcData != null && svcData.isNotEmpty()) {
                    for ((u, bytes) in svcData) {
                        val hex = bytesToHex(bytes)
                        sb.append(" | ServiceData[$u]=$hex")
                    }
                } else {
                    sb.append(" | ServiceData: <empty>")
                }
                // 原始广播包
                val raw = record.bytes
                // The raw advertisement bytes are appended last.
                if (raw != null) sb.append(" | AdvBytes: ${bytesToHex(raw)}")
            } else {
                sb.append(" | ScanRecord: null")
            }

            Log.d(TAG, sb.toString())
        } catch (e: Exception) {
            Log.w(TAG, "[$prefix] 打印扫描结果失败: ${e.message}")
        }
    }

    /**
     * Same outer shape as createBleDeviceInfo, with classicInfo filled and bleInfo null. scanType
     * comes from the caller; this module passes CLASSIC, BONDED or CONNECTED. A missing RSSI
     * becomes -50, which gives signalLevel 4 and the strongest label.
     */
    private fun createClassicDeviceInfo(
        device: BluetoothDevice,
        scanType: String,
        rssi: Int? = null
    ): WritableMap {
        val deviceMap = Arguments.createMap()
        val currentTime = System.currentTimeMillis().toDouble()

        try {
            val deviceName = if (hasBluetoothConnectPermission()) device.name else null

            deviceMap.putString("id", device.address)

            // 处理名称 - 如果有名称就显示名称，否则显示null（不显示"未知设备"）
            if (deviceName != null) {
                deviceMap.putString("name", deviceName)
                deviceMap.putString("displayName", deviceName)
            } else {
                deviceMap.putNull("name")
                // 对于没有名称的设备，使用MAC地址作为显示名称
                deviceMap.putString("displayName", device.address)
            }

            deviceMap.putString("mac", device.address)
            deviceMap.putString("scanType", scanType)

            // RSSI和信号强度（使用默认值如果没有提供）
            deviceMap.putInt("rssi", rssi ?: -50)
            deviceMap.putInt("signalLevel", calculateSignalLevel(rssi ?: -50))
            deviceMap.putString("signalStrength", getSignalStrength(rssi ?: -50))

            // 时间戳
            deviceMap.putDouble("discoveredAt", currentTime)

            // 经典蓝牙特有信息
            val classicInfo = Arguments.createMap()
            // bondState is the raw platform constant, and isBonded is the same fact as a boolean.
            classicInfo.putInt("bondState", device.bondState)
            classicInfo.putBoolean("isBonded", device.bondState == BluetoothDevice.BOND_BONDED)

            // 如果有权限，获取设备类别
            if (hasBluetoothConnectPermission()) {
                val deviceClass = device.bluetoothClass
                // deviceClass is present only with connect permission, and is 0 when the system
                // has no class for the device.
                classicInfo.putInt("deviceClass", deviceClass?.deviceClass ?: 0)
            }

            deviceMap.putMap("classicInfo", classicInfo)

            // BLE信息为null
            deviceMap.putNull("bleInfo")

        } catch (e: SecurityException) {
            Log.w(TAG, "创建经典蓝牙设备信息时权限被拒绝: ${e.message}")
        }

        return deviceMap
    }

    /**
     * Resolves as soon as connectGatt returns a client. The actual outcome arrives later from
     * bleConnectCallback as onDeviceConnecting, onDeviceConnected or onDeviceDisconnected.
     */
    private fun connectToBLEDevice(deviceId: String, promise: Promise) {
        try {
            val device = bluetoothAdapter?.getRemoteDevice(deviceId)
            if (device == null) {
                promise.reject("DEVICE_NOT_FOUND", "BLE设备未找到")
                return
            }

            // 注册连接状态广播接收器
            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
            }
            registerConnectReceiver(filter)

            // 关闭已存在的GATT连接
            val existingGatt = bleGattMap[deviceId]
            // An existing client for the same address is disconnected and closed first, so
            // bleGattMap holds at most one client per address.
            if (existingGatt != null) {
                existingGatt.disconnect()
                existingGatt.close()
                bleGattMap.remove(deviceId)
            }

            // autoConnect false makes this a direct connection attempt rather than a background
            // one.
            val gatt = device.connectGatt(reactApplicationContext, false, bleConnectCallback)
            if (gatt == null) {
                promise.reject("CONNECTION_FAILED", "无法建立BLE连接")
                return
            }
            // Stored before the promise resolves, so disconnectDevice can find the client while
            // the connection is still being set up.
            bleGattMap[deviceId] = gatt

            Log.d(TAG, "开始连接BLE设备: ${device.address}")
            promise.resolve("BLE连接请求已发送")

        } catch (e: SecurityException) {
            promise.reject("SECURITY_EXCEPTION", "BLE连接权限被拒绝: ${e.message}", e)
        } catch (e: Exception) {
            promise.reject("CONNECTION_ERROR", "BLE连接失败: ${e.message}", e)
        }
    }

    /**
     * Unlike the BLE path, this blocks until the RFCOMM connect succeeds or fails, and the promise
     * is settled with that outcome.
     */
    private fun connectToClassicDevice(deviceId: String, promise: Promise) {
        try {
            val device = bluetoothAdapter?.getRemoteDevice(deviceId)
            if (device == null) {
                promise.reject("DEVICE_NOT_FOUND", "经典蓝牙设备未找到")
                return
            }

            // 注册连接状态广播接收器
            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
            }
            registerConnectReceiver(filter)

            // 关闭已存在的Socket连接
            val existingSocket = classicSocketMap[deviceId]
            // Only a connected socket is closed and removed. An unconnected entry stays until a
            // successful connect below replaces it.
            if (existingSocket != null && existingSocket.isConnected) {
                try {
                    existingSocket.close()
                } catch (e: IOException) {
                    Log.w(TAG, "关闭已存在的Socket连接失败: ${e.message}")
                }
                classicSocketMap.remove(deviceId)
            }

            var socket: BluetoothSocket? = null
            try {
                // 使用SPP串口服务UUID建立RFCOMM连接
                socket = device.createRfcommSocketToServiceRecord(
                    UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
                )
                socket.connect()
                // Stored only after connect() returns, so a failed attempt leaves no socket in the
                // map.
                classicSocketMap[deviceId] = socket

                Log.d(TAG, "开始连接经典蓝牙设备: ${device.address}")
                promise.resolve("经典蓝牙连接请求已发送: ${device.address}")
                // onDeviceConnecting is emitted after the promise has already resolved with a
                // connected socket. onDeviceConnected comes from the ACL broadcast.
                sendEvent("onDeviceConnecting", createClassicDeviceInfo(device, "CLASSIC"))
            } catch (e: IOException) {
                Log.e(TAG, "经典蓝牙连接失败: ${e.message}")
                // The half-open socket is closed before rejecting. Errors from close are ignored,
                // and the connect failure is what gets reported.
                try { socket?.close() } catch (_: IOException) { }
                promise.reject("CONNECTION_FAILED", "经典蓝牙连接失败: ${e.message}")
            }

        } catch (e: SecurityException) {
            promise.reject("SECURITY_EXCEPTION", "经典蓝牙连接权限被拒绝: ${e.message}", e)
        } catch (e: Exception) {
            promise.reject("CLASSIC_CONNECTION_ERROR", "经典蓝牙连接失败: ${e.message}", e)
        }
    }

    /**
     * This is the list checkPermissions reports against, chosen by API level.
     */
    private fun getRequiredPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ (API 31+)
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10-11 (API 29-30)
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN
            )
        } else {
            // Android 8-9 (API 26-28)
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN
            )
        }
    }

    private fun getPermissionModel(): String {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> "ANDROID_12_PLUS"
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> "ANDROID_10_11"
            else -> "ANDROID_8_9"
        }
    }

    /**
     * The gate used by startDualModeScan. On API 30 it needs BLUETOOTH and BLUETOOTH_ADMIN (for
     * scan), BLUETOOTH (for connect) and ACCESS_FINE_LOCATION. On API 31 it needs BLUETOOTH_SCAN
     * and BLUETOOTH_CONNECT and ignores location.
     */
    private fun hasRequiredPermissions(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ 需要 BLUETOOTH_SCAN 和 BLUETOOTH_CONNECT
            hasBluetoothScanPermission() && hasBluetoothConnectPermission()
        } else {
            // Android 12以下需要 BLUETOOTH、BLUETOOTH_ADMIN 和 ACCESS_FINE_LOCATION
            hasBluetoothScanPermission() && hasBluetoothConnectPermission() && hasLocationPermission()
        }
    }

    /**
     * Below API 31 the result is the BLUETOOTH grant, not a constant true.
     */
    private fun hasBluetoothAdvertisePermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ 需要明确请求BLUETOOTH_ADVERTISE权限
            ActivityCompat.checkSelfPermission(reactApplicationContext, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED
        } else {
            // Android 12以下不需要BLUETOOTH_ADVERTISE权限
            hasBluetoothPermission()
        }
    }

    private fun hasBluetoothScanPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.checkSelfPermission(reactApplicationContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        } else {
            // Android 12以下需要BLUETOOTH和BLUETOOTH_ADMIN
            hasBluetoothPermission() && hasBluetoothAdminPermission()
        }
    }

    internal fun hasBluetoothConnectPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.checkSelfPermission(reactApplicationContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            // Android 12以下使用BLUETOOTH权限
            hasBluetoothPermission()
        }
    }

    private fun hasBluetoothAdminPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ 中，BLUETOOTH_ADMIN 权限被 BLUETOOTH_SCAN 取代
            // 这里我们检查 BLUETOOTH_SCAN 权限，而不是 BLUETOOTH_ADMIN
            hasBluetoothScanPermission()
        } else {
            ActivityCompat.checkSelfPermission(reactApplicationContext, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun hasBluetoothPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ 中，BLUETOOTH 权限被 BLUETOOTH_CONNECT 和 BLUETOOTH_SCAN 取代
            // 这里我们直接返回 true，因为实际权限检查在 hasBluetoothConnectPermission 和 hasBluetoothScanPermission 中
            true
        } else {
            ActivityCompat.checkSelfPermission(reactApplicationContext, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Only fine location is checked, so a coarse-only grant fails.
     */
    private fun hasLocationPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(reactApplicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * -55 fails the first test and passes -60, giving the second label. -80 gives the fourth
     * label. -81 and below, including the -127 used for GATT connection events, get the last
     * label. The thresholds match calculateSignalLevel, so level 3 always pairs with the second
     * label.
     */
    private fun getSignalStrength(rssi: Int): String {
        return when {
            rssi >= -50 -> "优秀"
            rssi >= -60 -> "良好"
            rssi >= -70 -> "一般"
            rssi >= -80 -> "较弱"
            else -> "很弱"
        }
    }

    /**
     * Removes any earlier pending timeout so only one is queued, then posts a new one for
     * SCAN_TIMEOUT ms. When it fires it repeats the steps of stopDualModeScan, emits onScanTimeout
     * before onDualScanStopped, and has no promise to resolve; discoveredDevices is kept. A
     * failure inside is reported as onScanError with errorCode -1.
     */
    private fun setupScanTimeout() {
        scanTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }

        scanTimeoutRunnable = Runnable {
            Log.d(TAG, "扫描超时，自动停止扫描")
            try {
                // 直接在这里实现停止扫描的逻辑
                if (isBleScanning) {
                    if (hasBluetoothScanPermission()) {
                        try {
                            bluetoothLeScanner?.stopScan(bleScanCallback)
                        } catch (e: SecurityException) {
                            Log.w(TAG, "停止BLE扫描权限被拒绝: ${e.message}")
                        }
                    }
                    isBleScanning = false
                }

                if (isClassicScanning) {
                    if (hasBluetoothAdminPermission()) {
                        try {
                            bluetoothAdapter?.cancelDiscovery()
                        } catch (e: SecurityException) {
                            Log.w(TAG, "停止经典蓝牙扫描权限被拒绝: ${e.message}")
                        }
                    }
                    isClassicScanning = false
                }

                try {
                    reactApplicationContext.unregisterReceiver(classicScanReceiver)
                } catch (e: Exception) {
                    Log.w(TAG, "注销接收器失败: ${e.message}")
                }

                // The timeout clears isScanning itself, so a later checkScanComplete does nothing
                // and a timed-out scan never emits onDualScanComplete.
                isScanning = false
                sendEvent("onScanTimeout", Arguments.createMap())

                // 发送扫描停止事件
                val completeData = Arguments.createMap()
                sendEvent("onDualScanStopped", completeData)
                
            } catch (e: Exception) {
                Log.e(TAG, "扫描超时停止失败: ${e.message}")
                sendEvent("onScanError", Arguments.createMap().apply {
                    putString("message", "扫描超时停止失败: ${e.message}")
                    putInt("errorCode", -1)
                })
            }
        }

        mainHandler.postDelayed(scanTimeoutRunnable!!, SCAN_TIMEOUT)
    }

    /**
     * Fires onDualScanComplete at most once per scan. It needs both halves stopped and isScanning
     * still true, and it clears isScanning itself, so a later call does nothing. It is called from
     * onScanFailed and from ACTION_DISCOVERY_FINISHED.
     */
    private fun checkScanComplete() {
        // 如果BLE和经典蓝牙扫描都完成了，发送完成事件
        if (!isBleScanning && !isClassicScanning && isScanning) {
            isScanning = false
            scanTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
            
            // 发送扫描完成事件
            val completeData = Arguments.createMap().apply {
                // totalDevices counts every cached address. A map without one of the three
                // scanType values below is counted here only.
                putInt("totalDevices", discoveredDevices.size)
            }
            
            var bleCount = 0
            var classicCount = 0
            var bondedCount = 0
            
            // 统计不同类型的设备数量
            for (device in discoveredDevices.values) {
                val scanType = device.getString("scanType")
                when (scanType) {
                    "BLE" -> bleCount++
                    "CLASSIC" -> classicCount++
                    "BONDED" -> bondedCount++
                }
            }
            
            completeData.putInt("bleDevices", bleCount)
            completeData.putInt("classicDevices", classicCount)
            completeData.putInt("bondedDevices", bondedCount)
            
            sendEvent("onDualScanComplete", completeData)
        }
    }

    /**
     * The payload holds the message and the code from the caller; onScanFailed passes the
     * platform's scan error code.
     */
    private fun sendScanError(message: String, errorCode: Int) {
        val errorData = Arguments.createMap().apply {
            putString("message", message)
            putInt("errorCode", errorCode)
        }
        sendEvent("onScanError", errorData)
    }

    /**
     * Every event goes through the device event emitter, so JavaScript subscribes by these names.
     * It is called from the bridge thread, the main thread and callback threads alike.
     */
    private fun sendEvent(eventName: String, params: WritableMap) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    /**
     * Returns an empty set rather than failing when connect permission is missing, the adapter is
     * null or the query throws SecurityException. In those cases callers treat every device as
     * unbonded.
     */
    private fun getBondedDeviceAddresses(): Set<String> {
        return try {
            if (hasBluetoothConnectPermission()) {
                bluetoothAdapter?.bondedDevices?.map { it.address }?.toSet() ?: emptySet()
            } else {
                emptySet()
            }
        } catch (e: SecurityException) {
            emptySet()
        }
    }

    /**
     * Same stop sequence as stopDualModeScan, but silent: no promise and no events. It also clears
     * both caches, so nothing from the stopped scan remains.
     */
    private fun stopScanInternal() {
        // 停止BLE扫描
        if (isBleScanning) {
            if (hasBluetoothScanPermission()) {
                try {
                    bluetoothLeScanner?.stopScan(bleScanCallback)
                } catch (e: SecurityException) {
                    Log.w(TAG, "停止BLE扫描权限被拒绝: ${e.message}")
                }
            }
            isBleScanning = false
        }

        // 停止经典蓝牙扫描
        if (isClassicScanning) {
            if (hasBluetoothAdminPermission()) {
                try {
                    bluetoothAdapter?.cancelDiscovery()
                } catch (e: SecurityException) {
                    Log.w(TAG, "停止经典蓝牙扫描权限被拒绝: ${e.message}")
                }
            }
            isClassicScanning = false
        }

        // 注销广播接收器
        try {
            reactApplicationContext.unregisterReceiver(classicScanReceiver)
        } catch (e: Exception) {
            Log.w(TAG, "注销接收器失败: ${e.message}")
        }

        // 取消超时
        scanTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }

        isScanning = false
        deviceRssiCache.clear()
        discoveredDevices.clear()
    }

    /**
     * File recording uses 16 kHz mono 16-bit PCM. Streaming passes its own rate and channel mask
     * to initializeAudioRecord.
     */
    private val sampleRate = 16000
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    /**
     * The minimum buffer size in bytes for that format. It is reused as the sample count of the
     * file-recording read buffer, so each read asks for twice as many bytes as this minimum.
     */
    private val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
    private var audioRecord: AudioRecord? = null
    @Volatile
    private var isAudioRecording = false
    private var audioRecordingThread: Thread? = null
    private var audioOutputStream: FileOutputStream? = null
    private var currentAudioPath: String? = null
    /**
     * Created per stream by startAudioInputStream and nulled in the finally block of
     * stopAudioStream.
     */
    private var audioStreamProcessor: AudioStreamProcessor? = null
    /**
     * The loop condition for processAudioStream and the NOT_STREAMING check; file recording never
     * sets it.
     */
    private val isStreamingAudio = AtomicBoolean(false)
    /**
     * The mode of the last started stream, echoed back in the start result.
     */
    private var streamingMode: String = "both" // "realtime", "save", "both"

    /**
     * The steps run in this order. The record is initialized, which switches SCO on when
     * available, and the output file is opened. Recording then starts, the flag is set, and the
     * reader thread starts last, because its loop exits at once while the flag is false. The file
     * receives raw little-endian PCM with no header.
     */
    @ReactMethod
    fun startBluetoothAudioRecording(outputPath: String, promise: Promise) {
        try {
            if (isAudioRecording) {
                promise.reject("ALREADY_RECORDING", "已在录音中")
                return
            }
            if (!hasRecordAudioPermission()) {
                promise.reject("PERMISSION_DENIED", "缺少录音权限")
                return
            }
            if (!initializeAudioRecord()) {
                promise.reject("AUDIO_INIT_FAILED", "音频录制初始化失败")
                return
            }
            currentAudioPath = outputPath
            // The output file is opened before recording starts, so a failure here rejects with
            // RECORDING_ERROR and releases the unstarted record.
            audioOutputStream = FileOutputStream(outputPath)
            audioRecord?.startRecording()
            isAudioRecording = true
            startAudioRecordingThread()
            sendEvent("onBluetoothAudioRecordingStarted", Arguments.createMap())
            promise.resolve("蓝牙音频录制已开始")
        } catch (e: SecurityException) {
            promise.reject("SECURITY_EXCEPTION", "录音权限被拒绝: ${e.message}", e)
        } catch (e: Exception) {
            // Releases the record and SCO that initializeAudioRecord set up.
            stopAudioRecording()
            promise.reject("RECORDING_ERROR", "开始录音失败: ${e.message}", e)
        }
    }

    @ReactMethod
    fun stopBluetoothAudioRecording(promise: Promise) {
        try {
            if (!isAudioRecording) {
                promise.reject("NOT_RECORDING", "当前未在录音")
                return
            }
            stopAudioRecording()
            val result = Arguments.createMap().apply {
                // currentAudioPath is not cleared on stop, so this reports the path given to the
                // last start.
                putString("filePath", currentAudioPath)
            }
            sendEvent("onBluetoothAudioRecordingStopped", result)
            promise.resolve("录音已停止")
        } catch (e: Exception) {
            promise.reject("STOP_RECORDING_ERROR", "停止录音失败: ${e.message}", e)
        }
    }

    @ReactMethod
    fun checkAudioPermissions(promise: Promise) {
        try {
            val hasRecordPermission = hasRecordAudioPermission()
            val hasBluetoothConnect = hasBluetoothConnectPermission()
            val result = Arguments.createMap().apply {
                putBoolean("hasRecordAudio", hasRecordPermission)
                putBoolean("hasBluetoothConnect", hasBluetoothConnect)
                putBoolean("hasAllPermissions", hasRecordPermission && hasBluetoothConnect)
            }
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("PERMISSION_CHECK_ERROR", "权限检查失败: ${e.message}", e)
        }
    }

    /**
     * The source is VOICE_COMMUNICATION when SCO is available off call, otherwise the device MIC.
     * The internal buffer is twice the minimum for the requested format. SCO is switched on only
     * after the record reports STATE_INITIALIZED, and any failure returns false.
     */
    private fun initializeAudioRecord(rate: Int = sampleRate, channelMask: Int = channelConfig): Boolean {
        return try {
            val audioSource = if (isBluetoothScoAvailable()) {
                AudioSource.VOICE_COMMUNICATION
            } else {
                AudioSource.MIC
            }
            // File recording uses the class-level 16 kHz mono 16-bit format; a stream passes its
            // own rate and channels.
            audioRecord = AudioRecord(
                audioSource,
                rate,
                channelMask,
                audioFormat,
                AudioRecord.getMinBufferSize(rate, channelMask, audioFormat) * 2
            )
            if (audioRecord?.state == AudioRecord.STATE_INITIALIZED) {
                enableBluetoothSco()
                Log.d(TAG, "AudioRecord初始化成功，音频源: $audioSource")
                true
            } else {
                Log.e(TAG, "AudioRecord初始化失败")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "AudioRecord初始化异常", e)
            false
        }
    }

    /**
     * Each pass blocks in read for up to bufferSize samples, appends them to the file as
     * little-endian bytes and posts a level event to the main thread. A non-positive read is
     * logged and the loop continues. An exception ends the loop, but the flag stays set until
     * stopAudioRecording.
     */
    private fun startAudioRecordingThread() {
        audioRecordingThread = thread {
            val buffer = ShortArray(bufferSize)
            val byteBuffer = ByteArray(bufferSize * 2)
            while (isAudioRecording) {
                val record = audioRecord ?: break
                try {
                    val readCount = record.read(buffer, 0, buffer.size)
                    if (readCount > 0) {
                        for (i in 0 until readCount) {
                            // Writes the low byte first. For example, -1000 is 0xFC18 and is
                            // written as 0x18 then 0xFC.
                            byteBuffer[i * 2] = (buffer[i].toInt() and 0xFF).toByte()
                            byteBuffer[i * 2 + 1] = ((buffer[i].toInt() shr 8) and 0xFF).toByte()
                        }
                        audioOutputStream?.write(byteBuffer, 0, readCount * 2)
                        val audioLevel = calculateAudioLevel(buffer, readCount)
                        // The level is computed on the worker thread, so the posted lambda carries
                        // only plain ints to the main thread.
                        mainHandler.post {
                            sendEvent("onBluetoothAudioData", Arguments.createMap().apply {
                                putInt("audioLevel", audioLevel)
                                putInt("bufferSize", readCount)
                            })
                        }
                    } else {
                        Log.w(TAG, "AudioRecord读取失败: $readCount")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "音频录制线程异常", e)
                    break
                }
            }
        }
    }

    /**
     * Clears the flag first so the worker leaves its loop, and waits up to 1000 ms for it. It then
     * stops and releases the record, closes the file and turns SCO off. An exception at any step
     * is logged and skips the steps after it.
     */
    private fun stopAudioRecording() {
        isAudioRecording = false
        try {
            // The thread finishes its last read and write before the record and file are closed.
            audioRecordingThread?.join(1000)
            audioRecordingThread = null
            audioRecord?.stop()
            audioRecord?.release()
            audioRecord = null
            audioOutputStream?.close()
            audioOutputStream = null
            disableBluetoothSco()
            Log.d(TAG, "音频录制已停止")
        } catch (e: Exception) {
            Log.e(TAG, "停止音频录制异常", e)
        }
    }

    /**
     * Returns the RMS of the first length samples as a percentage of full scale, capped at 100;
     * callers pass only positive lengths. Samples 3000 and -3000 give RMS 3000, and 3000/32767×100
     * ≈ 9.16, reported as 9. Full-scale -32768 samples give just over 100, which is capped to 100.
     */
    private fun calculateAudioLevel(buffer: ShortArray, length: Int): Int {
        var sum = 0.0
        for (i in 0 until length) {
            // Short times Short is an Int in Kotlin, so even -32768 squared (1073741824) fits
            // before the conversion to Double.
            sum += (buffer[i] * buffer[i]).toDouble()
        }
        val rms = sqrt(sum / length)
        return min((rms / Short.MAX_VALUE * 100).toInt(), 100)
    }

    /**
     * Asks AudioManager whether SCO can be used outside a call; any exception counts as
     * unavailable.
     */
    private fun isBluetoothScoAvailable(): Boolean {
        return try {
            val audioManager = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.isBluetoothScoAvailableOffCall
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The same availability check gates startBluetoothSco, so on a device without off-call SCO
     * this does nothing.
     */
    private fun enableBluetoothSco() {
        try {
            val audioManager = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (audioManager.isBluetoothScoAvailableOffCall) {
                audioManager.startBluetoothSco()
                audioManager.isBluetoothScoOn = true
                Log.d(TAG, "蓝牙SCO已启用")
            }
        } catch (e: Exception) {
            Log.w(TAG, "启用蓝牙SCO失败", e)
        }
    }

    /**
     * Runs unconditionally, even if SCO was never started.
     */
    private fun disableBluetoothSco() {
        try {
            val audioManager = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.stopBluetoothSco()
            audioManager.isBluetoothScoOn = false
            Log.d(TAG, "蓝牙SCO已禁用")
        } catch (e: Exception) {
            Log.w(TAG, "禁用蓝牙SCO失败", e)
        }
    }

    private fun hasRecordAudioPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(
            reactApplicationContext,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Only the record permission decides the result. Adapter state and audio mode are computed and
     * logged but do not affect it.
     */
    private fun validateAudioStreamRequirements(): Boolean {
        val hasRecordPermission = hasRecordAudioPermission()
        if (!hasRecordPermission) {
            Log.w(TAG, "缺少录音权限")
            return false
        }
        val isBluetoothConnected = bluetoothAdapter?.isEnabled == true
        Log.d(TAG, "蓝牙连接状态: $isBluetoothConnected")
        val audioManager = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val hasAudioFocus = audioManager.mode != AudioManager.MODE_IN_CALL
        Log.d(TAG, "音频焦点状态: $hasAudioFocus")
        return true
    }

    /**
     * Reported in the start result. It applies the same SCO test that initializeAudioRecord used
     * to pick the source, evaluated at the time of the call.
     */
    private fun getAudioSourceName(): String {
        return if (isBluetoothScoAvailable()) {
            "bluetooth"
        } else {
            "device_mic"
        }
    }

    /**
     * Besides turning SCO off, it forces MODE_NORMAL and speakerphone off, whatever they were
     * before the stream.
     */
    private fun restoreAudioSettings() {
        try {
            disableBluetoothSco()
            val audioManager = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.mode = AudioManager.MODE_NORMAL
            audioManager.isSpeakerphoneOn = false
            Log.d(TAG, "音频设置已恢复")
        } catch (e: Exception) {
            Log.e(TAG, "恢复音频设置时出错", e)
        }
    }

    /**
     * The steps run in this order. It rejects if either capture is running, parses the options and
     * checks permission. It then builds the record for the requested rate and channels and creates
     * the processor, which may open the output file. Finally it sets the streaming flag and starts
     * the record and the worker. Any exception releases the record and SCO before rejecting.
     */
    @ReactMethod
    fun startAudioInputStream(options: ReadableMap?, promise: Promise) {
        try {
            if (isAudioRecording) {
                promise.reject("ALREADY_RECORDING", "音频流已在运行中")
                return
            }
            val config = parseStreamConfig(options)
            if (!validateAudioStreamRequirements()) {
                promise.reject("REQUIREMENTS_NOT_MET", "音频流要求未满足")
                return
            }
            // Only channels == 2 selects stereo. Any other value records mono, while the config
            // and the start result still report the requested count.
            val channelMask = if (config.channels == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
            if (!initializeAudioRecord(config.sampleRate, channelMask)) {
                promise.reject("AUDIO_INIT_FAILED", "音频录制初始化失败")
                return
            }
            audioStreamProcessor = AudioStreamProcessor(config)
            // 先置位，确保处理线程启动后能进入读取循环
            isStreamingAudio.set(true)
            startAudioStream(config)
            // streamingMode is updated after the stream has started.
            streamingMode = config.mode
            promise.resolve(Arguments.createMap().apply {
                putString("status", "started")
                putString("mode", streamingMode)
                putString("audioSource", getAudioSourceName())
                putInt("sampleRate", config.sampleRate)
                putInt("channels", config.channels)
            })
        } catch (e: Exception) {
            // Releases the record and SCO that initializeAudioRecord set up.
            audioRecord?.release()
            audioRecord = null
            disableBluetoothSco()
            promise.reject("STREAM_START_ERROR", "启动音频流失败: ${e.message}", e)
        }
    }

    /**
     * Rejects NOT_STREAMING when no stream is running; a file recording alone does not count.
     */
    @ReactMethod
    fun stopAudioInputStream(promise: Promise) {
        try {
            if (!isStreamingAudio.get()) {
                promise.reject("NOT_STREAMING", "音频流未运行")
                return
            }
            // stopAudioStream 会清空处理器，提前保留引用以获取统计信息
            val processor = audioStreamProcessor
            stopAudioStream()
            val result = Arguments.createMap().apply {
                putString("status", "stopped")
                processor?.getStreamStats()?.let { stats ->
                    putMap("stats", stats)
                }
            }
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("STREAM_STOP_ERROR", "停止音频流失败: ${e.message}", e)
        }
    }

    /**
     * With null options the stream uses mode both, 16000 Hz, 1 channel, 16-bit, 1024-sample
     * chunks, no VAD, no output file, a 500 ms realtime interval and noise reduction on.
     */
    private fun parseStreamConfig(options: ReadableMap?): AudioStreamConfig {
        // Each fallback applies when options is null or leaves its key out (reading a missing key
        // would throw), and for the string keys also when the value is null.
        return AudioStreamConfig(
            mode = options?.takeIf { it.hasKey("mode") }?.getString("mode") ?: "both",
            sampleRate = options?.takeIf { it.hasKey("sampleRate") }?.getInt("sampleRate") ?: 16000,
            channels = options?.takeIf { it.hasKey("channels") }?.getInt("channels") ?: 1,
            bitDepth = options?.takeIf { it.hasKey("bitDepth") }?.getInt("bitDepth") ?: 16,
            chunkSize = options?.takeIf { it.hasKey("chunkSize") }?.getInt("chunkSize") ?: 1024,
            enableVAD = options?.takeIf { it.hasKey("enableVAD") }?.getBoolean("enableVAD") ?: false,
            outputPath = options?.takeIf { it.hasKey("outputPath") }?.getString("outputPath"),
            realtimeInterval = options?.takeIf { it.hasKey("realtimeInterval") }?.getInt("realtimeInterval") ?: 500,
            enableNoiseReduction = options?.takeIf { it.hasKey("enableNoiseReduction") }?.getBoolean("enableNoiseReduction") ?: true
        )
    }

    /**
     * The record starts and isAudioRecording is set before the worker is created, so the shared
     * guard blocks file recording for the life of the stream. The started event carries mode and
     * rate.
     */
    private fun startAudioStream(config: AudioStreamConfig) {
        audioRecord?.startRecording()
        isAudioRecording = true
        audioRecordingThread = thread {
            processAudioStream(config)
        }
        sendEvent("onAudioStreamStarted", Arguments.createMap().apply {
            putString("mode", config.mode)
            putInt("sampleRate", config.sampleRate)
        })
    }

    /**
     * Each chunk is read (up to chunkSize samples), converted to little-endian bytes and passed to
     * the processor, and may then be sent as a realtime event. 1024-sample chunks at 16000 Hz mono
     * take 64 ms each. With a 500 ms interval, about every eighth chunk is sent (8 × 64 = 512 ms),
     * and each send carries only that chunk, not the audio since the last send.
     */
    private fun processAudioStream(config: AudioStreamConfig) {
        val buffer = ShortArray(config.chunkSize)
        val byteBuffer = ByteArray(config.chunkSize * 2)
        var lastRealtimeSend = System.currentTimeMillis()
        var totalSamples = 0L
        while (isStreamingAudio.get()) {
            val record = audioRecord ?: break
            try {
                val readCount = record.read(buffer, 0, buffer.size)
                if (readCount > 0) {
                    // Counts the 16-bit values read over the whole stream, so stereo counts both
                    // channels.
                    totalSamples += readCount
                    for (i in 0 until readCount) {
                        byteBuffer[i * 2] = (buffer[i].toInt() and 0xFF).toByte()
                        byteBuffer[i * 2 + 1] = ((buffer[i].toInt() shr 8) and 0xFF).toByte()
                    }
                    audioStreamProcessor?.processAudioChunk(
                        samples = buffer,
                        bytes = byteBuffer,
                        sampleCount = readCount,
                        totalSamples = totalSamples
                    )
                    val currentTime = System.currentTimeMillis()
                    // Realtime events are sent in every mode except save, so an unknown mode
                    // string behaves like both.
                    if (config.mode != "save" &&
                        currentTime - lastRealtimeSend >= config.realtimeInterval) {
                        sendRealtimeAudioData(byteBuffer, readCount * 2, config)
                        lastRealtimeSend = currentTime
                    }
                } else {
                    Log.w(TAG, "音频读取失败: $readCount")
                }
            } catch (e: Exception) {
                Log.e(TAG, "音频流处理异常", e)
                break
            }
        }
    }

    /**
     * Encodes the given length of bytes as Base64 without line breaks on the main thread and
     * attaches the stream format from config. The timestamp is the time the event is built.
     */
    private fun sendRealtimeAudioData(data: ByteArray, length: Int, config: AudioStreamConfig) {
        mainHandler.post {
            try {
                val base64Data = Base64.encodeToString(data, 0, length, Base64.NO_WRAP)
                sendEvent("onRealtimeAudioData", Arguments.createMap().apply {
                    putString("audioData", base64Data)
                    putInt("length", length)
                    putInt("sampleRate", config.sampleRate)
                    putInt("channels", config.channels)
                    putInt("bitDepth", config.bitDepth)
                    putLong("timestamp", System.currentTimeMillis())
                })
            } catch (e: Exception) {
                Log.e(TAG, "发送实时音频数据失败", e)
            }
        }
    }

    /**
     * Clears both flags, then stops and releases the record before joining the worker for up to
     * 2000 ms. The processor then closes its file, audio settings are reset, and
     * onAudioStreamStopped is emitted with the final stats. The processor reference is cleared in
     * finally, even after an error.
     */
    private fun stopAudioStream() {
        isStreamingAudio.set(false)
        isAudioRecording = false
        try {
            audioRecord?.stop()
            audioRecord?.release()
            audioRecord = null
            audioRecordingThread?.join(2000)
            audioRecordingThread = null
            audioStreamProcessor?.finalize()
            restoreAudioSettings()
            val finalStats = Arguments.createMap()
            audioStreamProcessor?.getStreamStats()?.let { stats ->
                finalStats.putMap("stats", stats)
            }
            sendEvent("onAudioStreamStopped", finalStats)
        } catch (e: Exception) {
            Log.e(TAG, "停止音频流异常", e)
        } finally {
            audioStreamProcessor = null
        }
    }

    /**
     * mode realtime skips file writes, save skips realtime events, and any other value does both.
     * bitDepth is only reported in events; the record always uses 16-bit PCM. chunkSize is in
     * samples and realtimeInterval in milliseconds.
     */
    data class AudioStreamConfig(
        val mode: String,
        val sampleRate: Int,
        val channels: Int,
        val bitDepth: Int,
        val chunkSize: Int,
        val enableVAD: Boolean,
        val outputPath: String?,
        val realtimeInterval: Int,
        val enableNoiseReduction: Boolean
    )

    /**
     * Created per stream by startAudioInputStream and finalized by stopAudioStream; its file stays
     * open from construction until finalize.
     */
    inner class AudioStreamProcessor(private val config: AudioStreamConfig) {
        private var fileOutputStream: FileOutputStream? = null
        /**
         * Grows whenever mode is not realtime, whether or not a file is open; in realtime mode it
         * stays 0.
         */
        private var totalBytes = 0L
        private val startTime = System.currentTimeMillis()
        private val audioQueue = LinkedBlockingQueue<ByteArray>()
        init {
            // A file is opened only when an output path is given and the mode is not realtime. An
            // open failure throws from the constructor, which startAudioInputStream turns into
            // STREAM_START_ERROR.
            if (config.mode != "realtime" && config.outputPath != null) {
                fileOutputStream = FileOutputStream(config.outputPath)
                Log.d(TAG, "音频文件输出路径: ${config.outputPath}")
            }
        }
        /**
         * Applies the optional 0.8 scaling and writes to the file in non-realtime modes. It then
         * queues the chunk, always or, with VAD on, only when it is voiced. Exceptions are logged,
         * so one bad chunk does not end the stream loop.
         */
        fun processAudioChunk(
            samples: ShortArray,
            bytes: ByteArray,
            sampleCount: Int,
            totalSamples: Long
        ) {
            try {
                // The scaled copy goes to the file and the queue. The bytes sent as realtime
                // events are the unscaled ones from processAudioStream.
                val processedBuffer = if (config.enableNoiseReduction) {
                    applyNoiseReduction(bytes, sampleCount * 2)
                } else {
                    bytes
                }
                if (config.mode != "realtime") {
                    fileOutputStream?.write(processedBuffer, 0, sampleCount * 2)
                    totalBytes += sampleCount * 2
                }
                // The VAD decision uses the original samples, not the scaled copy.
                if (config.enableVAD) {
                    if (detectVoiceActivity(samples, sampleCount)) {
                        processVoiceSegment(processedBuffer, sampleCount * 2)
                    }
                } else {
                    processVoiceSegment(processedBuffer, sampleCount * 2)
                }
            } catch (e: Exception) {
                Log.e(TAG, "处理音频块失败", e)
            }
        }
        /**
         * Scales every little-endian sample by 0.8, truncating toward zero, into a new array of
         * exactly length bytes. Bytes 0x18, 0xFC decode to -1000 and are written back as -800,
         * that is 0xE0, 0xFC; -1001 becomes -800 as well.
         */
        private fun applyNoiseReduction(data: ByteArray, length: Int): ByteArray {
            val output = ByteArray(length)
            for (i in 0 until length step 2) {
                val sample = ((data[i + 1].toInt() shl 8) or (data[i].toInt() and 0xFF)).toShort()
                val reducedSample = (sample * 0.8).toInt().toShort()
                output[i] = (reducedSample.toInt() and 0xFF).toByte()
                output[i + 1] = ((reducedSample.toInt() shr 8) and 0xFF).toByte()
            }
            return output
        }
        /**
         * Uses the same RMS as calculateAudioLevel, compared against a fixed 1000 on the raw
         * sample scale. Samples of ±3000 give RMS 3000 and count as voice; ±800 gives 800 and does
         * not.
         */
        private fun detectVoiceActivity(buffer: ShortArray, samples: Int): Boolean {
            var sum = 0.0
            for (i in 0 until samples) {
                sum += (buffer[i] * buffer[i]).toDouble()
            }
            val rms = sqrt(sum / samples)
            val threshold = 1000.0
            return rms > threshold
        }
        /**
         * Copies the chunk because the caller reuses its buffers. The queue holds at most 10
         * segments, and later ones are dropped while it is full.
         */
        private fun processVoiceSegment(data: ByteArray, length: Int) {
            val segment = ByteArray(length)
            System.arraycopy(data, 0, segment, 0, length)
            if (audioQueue.size < 10) {
                audioQueue.offer(segment)
            }
        }
        /**
         * avgBytesPerSecond divides totalBytes by the time since the processor was created. 64000
         * bytes over 2000 ms gives 32000.0, and a zero duration gives 0.0.
         */
        fun getStreamStats(): WritableMap {
            val currentTime = System.currentTimeMillis()
            val duration = currentTime - startTime
            return Arguments.createMap().apply {
                putLong("totalBytes", totalBytes)
                putLong("durationMs", duration)
                putDouble("avgBytesPerSecond",
                    if (duration > 0) totalBytes * 1000.0 / duration else 0.0)
                putInt("queueSize", audioQueue.size)
                putString("outputPath", config.outputPath)
            }
        }
        /**
         * Closes the file and empties the queue. stopAudioStream calls this before reading the
         * final stats, so queueSize in those stats is 0.
         */
        fun finalize() {
            try {
                fileOutputStream?.close()
                fileOutputStream = null
                audioQueue.clear()
            } catch (e: Exception) {
                Log.e(TAG, "音频流处理器清理失败", e)
            }
        }
    }

    /**
     * Each permission bit present adds its name, in a fixed order, joined by "|". READ plus WRITE
     * gives "READ|WRITE", and 0 gives an empty string.
     */
    private fun getCharacteristicPermissions(permissions: Int): String {
        val perms = mutableListOf<String>()
        if (permissions and BluetoothGattCharacteristic.PERMISSION_READ != 0) perms.add("READ")
        if (permissions and BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED != 0) perms.add("READ_ENCRYPTED")
        if (permissions and BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM != 0) perms.add("READ_ENCRYPTED_MITM")
        if (permissions and BluetoothGattCharacteristic.PERMISSION_WRITE != 0) perms.add("WRITE")
        if (permissions and BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED != 0) perms.add("WRITE_ENCRYPTED")
        if (permissions and BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM != 0) perms.add("WRITE_ENCRYPTED_MITM")
        if (permissions and BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED != 0) perms.add("WRITE_SIGNED")
        if (permissions and BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM != 0) perms.add("WRITE_SIGNED_MITM")
        return perms.joinToString("|")
    }

    /**
     * Uses the same scheme for property bits: READ plus NOTIFY gives "READ|NOTIFY".
     */
    private fun getCharacteristicProperties(properties: Int): String {
        val props = mutableListOf<String>()
        if (properties and BluetoothGattCharacteristic.PROPERTY_BROADCAST != 0) props.add("BROADCAST")
        if (properties and BluetoothGattCharacteristic.PROPERTY_READ != 0) props.add("READ")
        if (properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) props.add("WRITE_NO_RESPONSE")
        if (properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) props.add("WRITE")
        if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) props.add("NOTIFY")
        if (properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) props.add("INDICATE")
        if (properties and BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE != 0) props.add("SIGNED_WRITE")
        if (properties and BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS != 0) props.add("EXTENDED_PROPS")
        return props.joinToString("|")
    }

    /**
     * Five levels whose thresholds match getSignalStrength. -65 fails -60 but passes -70, giving
     * 2; -50 gives 4; -127 gives 0.
     */
    private fun calculateSignalLevel(rssi: Int): Int {
        return when {
            rssi >= -50 -> 4
            rssi >= -60 -> 3
            rssi >= -70 -> 2
            rssi >= -80 -> 1
            else -> 0
        }
    }
}
