/*
 * Runs the OTA module's upgrade end to end, with the test playing the remote device. Device cuts
 * the manager's writes into frames, keeps the image payloads and builds the replies. serveSpp
 * pumps these over the shadow RFCOMM socket's streams on a thread of its own. serveBle instead
 * wraps the manager's GATT callback, feeding each characteristic write to Device and returning its
 * replies as notifications. The manager's private socket, queue, task class and write method are
 * reached by reflection. await polls because the upgrade runs on threads other than the test's.
 */
package com.jalrodor

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import com.jalrodor.ota.JalrodorOtaManager
import com.jalrodor.ota.OtaNativeOptions
import com.jalrodor.ota.OtaUpgradeModule
import com.jalrodor.ota.TransportMode
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothAdapter
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

/**
 * OtaUpgradeModule over SPP (Robolectric's RFCOMM socket streams) and BLE (GATT callbacks), with
 * the test playing the device that answers the OTA stand-in's frames.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ReactTestApplication::class, shadows = [ShadowArguments::class])
class FirmwareUpgradeTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private lateinit var ota: OtaUpgradeModule
  private val mac = "00:11:22:33:44:55"
  /**
   * A fixed seed, so every test compares the received image against the same 3000 bytes.
   */
  private val firmware = Random(3).nextBytes(3000)
  private lateinit var firmwareFile: File

  @Before fun setUp() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    firmwareFile = File(app.cacheDir, "fw.ufw").apply { writeBytes(firmware) }
    ota = ReactHarness(app).module("OtaUpgradeModule")
  }

  /** The device's side of the OTA link: frames 'J' 'L' cmd len16 payload. */
  private class Device(private val precheckError: ByteArray? = null) {
    /**
     * Collects the 0x03 payloads in the order they arrive.
     */
    val image = ByteArrayOutputStream()
    @Volatile var finished = false
    /**
     * Holds the bytes of an incomplete frame between calls.
     */
    private val pending = ByteArrayOutputStream()

    /**
     * Appends the new bytes, then cuts complete frames off the front until the 5-byte header or
     * the payload is incomplete. The remainder waits for the next call. For example, length bytes
     * 0x01, 0x00 mean a 256-byte payload, so that frame is handled only once 261 bytes are
     * pending.
     */
    fun receive(bytes: ByteArray): List<ByteArray> {
      pending.write(bytes)
      val replies = mutableListOf<ByteArray>()
      while (true) {
        val buf = pending.toByteArray()
        if (buf.size < 5) break
        val len = ((buf[3].toInt() and 0xFF) shl 8) or (buf[4].toInt() and 0xFF)
        if (buf.size < 5 + len) break
        val payload = buf.copyOfRange(5, 5 + len)
        // Keeps only the bytes after this frame, so the next pass finds the following frame at
        // offset 0.
        pending.reset(); pending.write(buf, 5 + len, buf.size - 5 - len)
        // 0x01 gets 0x81 with a version text, or 0xEE carrying precheckError when that is set.
        // 0x04 gets 0x84 with payload 0 and sets finished. 0x10 gets 0x90 with its payload
        // reversed. Any other command is consumed without a reply.
        when (buf[2].toInt() and 0xFF) {
          0x01 -> replies += precheckError?.let { frame(0xEE, it) } ?: frame(0x81, "1.0.3".toByteArray())
          0x03 -> image.write(payload)
          0x04 -> { replies += frame(0x84, byteArrayOf(0)); finished = true }
          0x10 -> replies += frame(0x90, payload.reversedArray())
        }
      }
      return replies
    }

    /**
     * The length goes out big-endian in two bytes; for example, "1.0.3" gives 0x00, 0x05.
     */
    fun frame(cmd: Int, payload: ByteArray) =
      byteArrayOf('J'.code.toByte(), 'L'.code.toByte(), cmd.toByte(), (payload.size shr 8).toByte(), payload.size.toByte()) + payload
  }

  /**
   * Runs the probe every 10 ms until it returns non-null, and fails after 15 s. Callers use takeIf
   * { it } to turn false into null so that polling continues.
   */
  private fun <T> await(what: String, probe: () -> T?): T {
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) { probe()?.let { return it }; Thread.sleep(10) }
    throw AssertionError("timed out waiting for $what")
  }

  /** Robolectric's RFCOMM socket the manager opened; the test holds its far end. */
  private fun sppSocket(): BluetoothSocket = await("RFCOMM socket") {
    JalrodorOtaManager::class.java.getDeclaredField("socket").apply { isAccessible = true }.get(ota.otaManager) as BluetoothSocket?
  }

  /**
   * Waits for the manager's socket first. The sink holds what the app writes, and the feeder is
   * what the app reads. The thread ends when finished is set, at end of stream, or quietly on any
   * exception.
   */
  private fun serveSpp(device: Device): Thread {
    val socket = sppSocket()
    val fromApp = shadowOf(socket).outputStreamSink
    val toApp = shadowOf(socket).inputStreamFeeder
    return Thread {
      val buf = ByteArray(512)
      try {
        while (!device.finished) {
          val n = fromApp.read(buf)
          if (n < 0) break
          device.receive(buf.copyOf(n)).forEach { toApp.write(it); toApp.flush() }
        }
        Thread.sleep(200)
      } catch (_: Exception) {
      }
    }.apply { start() }
  }

  @Test
  fun sppUpgradeDeliversTheWholeFirmware() {
    val device = Device()
    val promise = TestPromise()
    ota.startFirmwareUpgrade(mac, firmwareFile.path, promise)
    val link = serveSpp(device)
    // The promise resolves once the upgrade has started, so the test then joins the link to wait
    // for the final frame.
    assertEquals("OTA start requested", promise.await(15).value)
    link.join(15_000)
    assertTrue(device.finished)
    assertArrayEquals(firmware, device.image.toByteArray())
  }

  @Test
  fun bleUpgradeWithAuthWritesChunksOfMtuMinusThree() {
    val device = Device()
    val chunks = CopyOnWriteArrayList<Int>()
    val promise = TestPromise()
    ota.startFirmwareUpgradeWithOptions(mac, firmwareFile.path,
      map("transportMode" to "ble", "useDeviceAuth" to true, "bleMtu" to 103), promise)
    serveBle(device, chunks)

    assertEquals("OTA start requested", promise.await(15).value)
    await("the last frame") { device.finished.takeIf { it } }
    assertArrayEquals(firmware, device.image.toByteArray())
    // The largest write is 100 bytes, which is 103 - 3.
    assertEquals(100, chunks.max())
  }

  @Test
  fun preparingAnAuthedBleLinkAgainAuthsItAgain() {
    val remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
    // The first prepare runs on its own thread because it cannot finish until serveBle answers the
    // link. The test takes a true return from sendDataToDevice for a 0x01 frame as the sign that
    // auth is done. It checks this again after a second prepare on the same remote.
    val options = OtaNativeOptions(TransportMode.BLE, useDeviceAuth = true)
    // Device() is used here only to build an empty 0x01 frame.
    val query = Device().frame(0x01, ByteArray(0))
    val first = Thread { ota.otaManager.prepareOtaConnection(remote, firmwareFile.path, options) }.apply { start() }
    serveBle(Device(), CopyOnWriteArrayList())
    first.join(15_000)
    await("auth") { ota.otaManager.sendDataToDevice(remote, query).takeIf { it } }
    ota.otaManager.prepareOtaConnection(remote, firmwareFile.path, options)
    await("auth on the reused link") { ota.otaManager.sendDataToDevice(remote, query).takeIf { it } }
  }

  /** The device's GATT side of the link the manager opens: it takes each write and answers by notification. */
  private fun serveBle(device: Device, chunks: MutableList<Int>) {
    // Waits for the GATT client the manager opens, registers this service so that discovery finds
    // it, and allows notification on the notify characteristic. It then wraps the manager's
    // callback and finally reports the link as connected so that the manager's own steps begin.
    val service = BluetoothGattService(UUID.fromString("E6781EC0-BCE6-11E5-8439-0002A5D5C51B"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    val write = BluetoothGattCharacteristic(UUID.fromString("09412640-BCE7-11E5-9E04-0002A5D5C51B"),
      BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    val notify = BluetoothGattCharacteristic(UUID.fromString("18AC9920-BCE7-11E5-AE01-0002A5D5C51B"),
      BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
    notify.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"),
      BluetoothGattDescriptor.PERMISSION_WRITE))
    service.addCharacteristic(write); service.addCharacteristic(notify)

    val remote: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
    val gatt: BluetoothGatt = await("GATT connection") { shadowOf(remote).bluetoothGatts.firstOrNull() }
    shadowOf(gatt).addDiscoverableService(service)
    shadowOf(gatt).allowCharacteristicNotification(notify)
    val manager = shadowOf(gatt).gattCallback
    shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
      override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = manager.onServicesDiscovered(g, status)
      override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = manager.onDescriptorWrite(g, d, status)
      override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = manager.onMtuChanged(g, mtu, status)
      // Records the chunk size and feeds it to Device. The write is acknowledged before any reply
      // is notified, so the manager sees its write finish first.
      override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
        chunks += c.value.size
        val replies = device.receive(c.value)
        manager.onCharacteristicWrite(g, c, status)
        // notify.value is reused, but each reply is delivered synchronously before the next one
        // overwrites it.
        replies.forEach { notify.value = it; manager.onCharacteristicChanged(g, notify) }
      }
    })
    manager.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
  }

  /**
   * The upgrade's queue is drained from two threads (the OTA stack's and the GATT callback's).
   * Both callers are held at the queue's lock, past any check before it, then let go together:
   * only one write may start.
   */
  @Test
  fun twoCallersAtOnceStartOneBleWrite() {
    val manager = ota.otaManager
    val writes = CopyOnWriteArrayList<ByteArray>()
    val gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).connectGatt(app, false,
      object : BluetoothGattCallback() {
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) { writes += c.value }
      })
    val write = BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    // Gives the characteristic a parent service.
    BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(write)
    val queue = JalrodorOtaManager::class.java.getDeclaredField("bleWriteQueue").apply { isAccessible = true }.get(manager)
    @Suppress("UNCHECKED_CAST") queue as MutableCollection<Any>
    val task = Class.forName("com.jalrodor.ota.JalrodorOtaManager\$BleWriteTask")
      .getDeclaredConstructor(ByteArray::class.java, Int::class.javaPrimitiveType).apply { isAccessible = true }
    // Two one-byte tasks, so a second write could start if both callers got through.
    queue += task.newInstance(byteArrayOf(1), 0); queue += task.newInstance(byteArrayOf(2), 0)
    val writeNext = JalrodorOtaManager::class.java.getDeclaredMethod("writeNextBleChunk",
      BluetoothGatt::class.java, BluetoothGattCharacteristic::class.java, BluetoothDevice::class.java).apply { isAccessible = true }
    val callers = List(2) { Thread { writeNext.invoke(manager, gatt, write, gatt.device) } }
    // While the test holds the queue's monitor, both threads block on it. Releasing it once both
    // show BLOCKED lets them go together.
    synchronized(queue) {
      callers.forEach { it.start() }
      await("both callers at the lock") { callers.all { it.state == Thread.State.BLOCKED }.takeIf { it } }
    }
    callers.forEach { it.join(5_000) }
    assertEquals(1, writes.size)
    // One write, and the other task still queued: the second caller must leave its chunk in the
    // queue.
    assertEquals(1, queue.size)
  }

  @Test
  fun badRequestsAndAFailedPrecheckReject() {
    // A blank MAC and a short dash-separated one both give INVALID_MAC, and a missing file gives
    // FILE_NOT_FOUND.
    assertEquals("INVALID_MAC", TestPromise().also { ota.startFirmwareUpgrade(" ", firmwareFile.path, it) }.await().code)
    assertEquals("FILE_NOT_FOUND", TestPromise().also { ota.startFirmwareUpgrade(mac, "/nowhere.ufw", it) }.await().code)
    assertEquals("INVALID_MAC", TestPromise().also { ota.startFirmwareUpgrade("00-11-22", firmwareFile.path, it) }.await().code)

    // Bytes 3 and 7 come back in the 0xEE reply, which surfaces as the rejection's code and
    // subCode.
    val device = Device(precheckError = byteArrayOf(3, 7))
    val refused = TestPromise()
    ota.startFirmwareUpgrade(mac, firmwareFile.path, refused)
    // Taken before serving so that the test can see the manager drop the link after the refusal.
    val socket = sppSocket()
    serveSpp(device)
    refused.await(15)
    assertEquals("OTA_PRECHECK_FAILED", refused.code)
    assertEquals("queryMandatoryUpdate failed code=3 subCode=7", refused.message)
    await("disconnect") { (!socket.isConnected).takeIf { it } }

    // Cancelling with no upgrade running resolves with null.
    assertEquals(null, TestPromise().also { ota.cancelFirmwareUpgrade(it) }.await().value)

    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    // With the permission denied and the device throwing SecurityException, the BLE start rejects
    // with OTA_START_FAILED.
    shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setShouldThrowSecurityExceptions(true)
    assertEquals("OTA_START_FAILED", TestPromise().also {
      ota.startFirmwareUpgradeWithOptions(mac, firmwareFile.path, map("transportMode" to "ble"), it)
    }.await(15).code)

    ShadowBluetoothAdapter.setIsBluetoothSupported(false)
    assertEquals("NO_BLUETOOTH", TestPromise().also { ota.startFirmwareUpgrade(mac, firmwareFile.path, it) }.await().code)
  }
}
