/*
 * Drives the Bluetooth module's promise methods against Robolectric's adapter, LE scanner, GATT
 * and device shadows. Three fixed remote devices play the parts: a bonded classic headset, an
 * unbonded LE tag and an unbonded classic speaker. setUp grants the three Bluetooth runtime
 * permissions, turns the adapter on and reports only the headset as bonded. The module itself is
 * built lazily the first time bt is used. Scans are fed by calling the captured LE ScanCallback
 * directly and by broadcasting discovery Intents. Outcomes are read from promise results and from
 * the events the harness recorded.
 */
package com.jalrodor

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Intent
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.kotlin.any
import org.mockito.kotlin.doReturn
import org.mockito.kotlin.doThrow
import org.mockito.kotlin.mock
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.IOException
import java.time.Duration

/** BluetoothModule's device jobs, with Robolectric's Bluetooth shadows as the device. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ReactTestApplication::class, shadows = [ShadowArguments::class])
class BluetoothDevicesTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private val adapter get() = app.getSystemService(BluetoothManager::class.java).adapter
  private lateinit var harness: ReactHarness
  /**
   * Lazy, so the module is built after setUp, or at whatever point a test first touches bt.
   */
  private val bt by lazy { harness.module<BluetoothModule>("BluetoothModule") }

  /**
   * Built as property initializers, before setUp runs. JUnit makes a new test instance per test,
   * so each test starts with fresh devices.
   */
  private val headset = device("00:11:22:33:44:01", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC, bonded = true)
  private val tag = device("00:11:22:33:44:02", "Tag", BluetoothDevice.DEVICE_TYPE_LE)
  private val speaker = device("00:11:22:33:44:03", "Speaker", BluetoothDevice.DEVICE_TYPE_CLASSIC)

  /**
   * Gets the adapter's remote device for the address and sets its name, type and bond state on the
   * shadow.
   */
  private fun device(address: String, name: String, type: Int, bonded: Boolean = false): BluetoothDevice =
    BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).also {
      shadowOf(it).setName(name)
      shadowOf(it).setType(type)
      shadowOf(it).setBondState(if (bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
    }

  @Before fun setUp() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
      Manifest.permission.BLUETOOTH_ADVERTISE)
    shadowOf(adapter).setEnabled(true)
    // Only the headset is bonded, which is why the bonded counts below are 1.
    shadowOf(adapter).setBondedDevices(setOf(headset))
    harness = ReactHarness(app)
  }

  private fun event(name: String) = harness.named(name)
  /**
   * Receivers run on the main looper, so it is idled after sending; without that, the events would
   * not be recorded yet when the test checks them.
   */
  private fun broadcast(intent: Intent) { app.sendBroadcast(intent); ShadowLooper.idleMainLooper() }

  @Test
  fun supportEnabledPermissionsAndEnableRequest() {
    val support = call { bt.checkBluetoothSupport(it) }.map
    assertTrue(support.getBoolean("supported"))
    assertEquals(true, call { bt.checkBluetoothEnabled(it) }.map.getBoolean("enabled"))
    val permissions = call { bt.checkPermissions(it) }.map
    assertTrue(permissions.getBoolean("hasPermissions"))
    assertEquals("ANDROID_12_PLUS", permissions.getString("permissionModel"))
    // requestEnableBluetooth resolves with one fixed string while the adapter is on and a
    // different one once it is off. It does not turn the adapter on itself.
    assertEquals("蓝牙已启用", call { bt.requestEnableBluetooth(it) }.value)
    shadowOf(adapter).setEnabled(false)
    assertEquals(false, call { bt.checkBluetoothEnabled(it) }.map.getBoolean("enabled"))
    assertEquals("蓝牙未启用", call { bt.requestEnableBluetooth(it) }.value)
    // Denying only the advertise permission is enough to make hasPermissions false, and it is then
    // listed first among the missing permissions.
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_ADVERTISE)
    val missing = call { bt.checkPermissions(it) }.map
    assertFalse(missing.getBoolean("hasPermissions"))
    assertEquals(Manifest.permission.BLUETOOTH_ADVERTISE, missing.getArray("missingPermissions")!!.getString(0))
  }

  @Test
  fun dualScanFindsBleClassicAndBondedDevicesUntilStopped() {
    assertTrue(call { bt.startDualModeScan(null, it) }.resolved)
    assertEquals(1, event("onDualScanStarted").size)
    assertEquals(1, event("onBleScanStarted").size)
    // The bonded list is loaded as soon as the scan starts, before any scan result arrives.
    assertEquals(1, (event("onBondedDevicesLoaded").single() as ReadableMap).getInt("count"))

    // single() also checks that exactly one LE callback was registered.
    val callback: ScanCallback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
    // A ScanResult with no scan record, an RSSI of -55 and a timestamp of 0.
    callback.onBatchScanResults(mutableListOf(ScanResult(tag, null, -55, 0)))
    broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
    // ACTION_FOUND carries its RSSI as a short extra, hence the conversion.
    broadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker)
      .putExtra(BluetoothDevice.EXTRA_RSSI, (-72).toShort()))
    assertEquals(1, event("onClassicScanStarted").size)
    val found = event("onDeviceFound").map { it as ReadableMap }.associate { it.getString("id") to it.getString("scanType") }
    // Each device is reported once, tagged with its source: the headset from the bonded list, the
    // tag from the LE scan and the speaker from classic discovery.
    assertEquals(mapOf(headset.address to "BONDED", tag.address to "BLE", speaker.address to "CLASSIC"), found)

    val all = call { bt.getAllDiscoveredDevices(it) }.value as ReadableArray
    assertEquals(3, all.size())
    assertEquals("call stop", "双模扫描已停止", call { bt.stopDualModeScan(it) }.value)
    assertEquals(1, event("onDualScanStopped").size)
    // Stopping the scan unregisters the LE callback.
    assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
  }

  @Test
  fun bleScanWorksWhenBluetoothIsTurnedOnAfterTheModuleWasMade() {
    // With LE scanning unavailable while the adapter is off, the module is built when no scanner
    // can be had. The scan after power-on must still start LE, so a scanner taken at construction
    // would not do.
    shadowOf(adapter).setBleScanAlwaysAvailable(false)
    shadowOf(adapter).setEnabled(false)
    // Read only to force the lazy module to be built at this point.
    bt.name
    shadowOf(adapter).setEnabled(true)
    call { bt.startDualModeScan(null, it) }
    assertEquals(1, event("onBleScanStarted").size)
  }

  @Test
  fun dualScanCompletesWhenBothScansEndAndTimesOutOtherwise() {
    call { bt.startDualModeScan(null, it) }
    // The LE side ends with a failure, and its errorCode is passed on in the event.
    shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
    assertEquals(ScanCallback.SCAN_FAILED_INTERNAL_ERROR, (event("onScanError").single() as ReadableMap).getInt("errorCode"))
    broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
    // With LE already ended, the end of classic discovery completes the dual scan. Only the bonded
    // headset was found, so both counts are 1.
    broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
    assertEquals(1, event("onClassicScanFinished").size)
    val complete = event("onDualScanComplete").single() as ReadableMap
    assertEquals(1, complete.getInt("totalDevices"))
    assertEquals(1, complete.getInt("bondedDevices"))

    call { bt.startDualModeScan(null, it) }
    // The second scan has nothing to end it. Advancing the main looper's clock by 31 s runs the
    // timeout the module posted.
    ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(31))
    assertEquals(1, event("onScanTimeout").size)
    // Only one stopped event: the first scan ended by completing, not by being stopped.
    assertEquals(1, event("onDualScanStopped").size)
  }

  @Test
  fun connectAndDisconnectUseGattForUnbondedLeAndRfcommForClassic() {
    // The tag is LE and unbonded, so connecting opens exactly one GATT client.
    assertEquals("BLE连接请求已发送", call { bt.connectToDevice(tag.address, it) }.value)
    val gatt: BluetoothGatt = shadowOf(tag).bluetoothGatts.single()
    // The test plays the stack here, reporting the link as connected through the module's own
    // callback.
    shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
    assertEquals(tag.address, (event("onDeviceConnected").single() as ReadableMap).getString("id"))
    assertEquals("BLE设备已断开连接", call { bt.disconnectDevice(tag.address, it) }.value)
    assertTrue(shadowOf(gatt).isClosed)

    // The headset is a bonded classic device, so it goes through an RFCOMM socket instead, and the
    // resolved message ends with its address.
    assertTrue((call { bt.connectToDevice(headset.address, it) }.value as String).endsWith(headset.address))
    assertEquals(headset.address, (event("onDeviceConnecting").single() as ReadableMap).getString("id"))
    // The module's private socket map, keyed by address. It is held as a live reference so that
    // its removal can be seen after the disconnect.
    val sockets = BluetoothModule::class.java.getDeclaredField("classicSocketMap").apply { isAccessible = true }.get(bt) as Map<*, *>
    val socket = sockets[headset.address] as BluetoothSocket
    assertEquals("经典蓝牙设备已断开连接", call { bt.disconnectDevice(headset.address, it) }.value)
    assertFalse(socket.isConnected)
    assertTrue(sockets.isEmpty())
  }

  @Test
  fun classicConnectedDevicesComeFromProfilesAndBondedDevices() {
    // Both profiles report the speaker, yet it must appear only once in the result.
    val a2dp = mock<BluetoothProfile> { on { connectedDevices } doReturn listOf(speaker) }
    val hfp = mock<BluetoothProfile> { on { connectedDevices } doReturn listOf(speaker) }
    shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp)
    shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, hfp)
    // a bonded headset that is switched off: no link, and its RFCOMM connect fails
    val off = mock<BluetoothDevice> {
      on { address } doReturn "00:11:22:33:44:04"
      on { bondState } doReturn BluetoothDevice.BOND_BONDED
      on { type } doReturn BluetoothDevice.DEVICE_TYPE_CLASSIC
      on { createRfcommSocketToServiceRecord(any()) } doThrow IOException("page timeout")
    }
    shadowOf(adapter).setBondedDevices(setOf(headset, off))
    val devices = call { bt.getClassicConnectedDevices(it) }.value as ReadableArray
    // Profile devices come first. Of the two bonded devices, only the headset, whose socket can be
    // made, is listed; the one whose connect throws is left out.
    assertEquals(listOf(speaker.address, headset.address), (0 until devices.size()).map { devices.getMap(it)!!.getString("id") })
    assertEquals("CONNECTED", devices.getMap(0)!!.getString("scanType"))
    // The A2DP proxy must have been closed once the list was built.
    assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.A2DP))
  }

  @Test
  fun connectedDevicesListGattAndA2dpDevicesAndBondedOnes() {
    // The tag is both a connected GATT device and in the A2DP list, yet it is listed only once, as
    // BLE, ahead of the speaker as CLASSIC.
    shadowOf(app.getSystemService(BluetoothManager::class.java))
      .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, tag)
    shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, mock<BluetoothProfile> { on { connectedDevices } doReturn listOf(speaker, tag) })
    val result = call { bt.getConnectedDevices(it) }.map
    val connected = result.getArray("connectedDevices")!!
    assertEquals(listOf(tag.address to "BLE", speaker.address to "CLASSIC"),
      (0 until connected.size()).map { connected.getMap(it)!!.getString("id") to connected.getMap(it)!!.getString("scanType") })
    assertEquals(headset.address, result.getArray("bondedDevices")!!.getMap(0)!!.getString("id"))
  }

  @Test
  fun errorPathsRejectWithTheirCodes() {
    call { bt.startDualModeScan(null, it) }
    // A second start while a scan is running is rejected. The scan is stopped afterwards so that
    // the later start checks are not answered with this code.
    assertEquals("ALREADY_SCANNING", call { bt.startDualModeScan(null, it) }.code)
    call { bt.stopDualModeScan(it) }
    assertEquals("NOT_CONNECTED", call { bt.disconnectDevice(speaker.address, it) }.code)
    // An address that is not a valid MAC makes the connect fail with CONNECTION_ERROR.
    assertEquals("CONNECTION_ERROR", call { bt.connectToDevice("not-a-mac", it) }.code)

    shadowOf(adapter).setEnabled(false)
    assertEquals("BLUETOOTH_DISABLED", call { bt.startDualModeScan(null, it) }.code)
    shadowOf(adapter).setEnabled(true)
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    assertEquals("PERMISSION_DENIED", call { bt.startDualModeScan(null, it) }.code)
    assertEquals("PERMISSION_DENIED", call { bt.connectToDevice(tag.address, it) }.code)
    assertEquals("PERMISSION_DENIED", call { bt.getConnectedDevices(it) }.code)

    // Granted again so that the permission check cannot answer before the missing-adapter check
    // does.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    // With no adapter, the support check resolves false, while the other calls reject with
    // NO_BLUETOOTH.
    bt.bluetoothAdapter = null
    assertEquals(false, call { bt.checkBluetoothSupport(it) }.map.getBoolean("supported"))
    assertEquals("NO_BLUETOOTH", call { bt.checkBluetoothEnabled(it) }.code)
    assertEquals("NO_BLUETOOTH", call { bt.startDualModeScan(null, it) }.code)
    assertEquals("NO_BLUETOOTH", call { bt.getClassicConnectedDevices(it) }.code)
  }
}
