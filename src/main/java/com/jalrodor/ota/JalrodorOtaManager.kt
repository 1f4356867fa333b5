/*
 * Carries firmware-upgrade traffic between the OTA library's BluetoothOTAManager base class and
 * one device, over either an RFCOMM socket or a GATT link, chosen per call by
 * OtaNativeOptions.transportMode. startOta or prepareOtaConnection applies the options and opens
 * or reuses the link. Only then does the base class drive the upgrade, through the
 * sendDataToDevice override and the onReceiveDeviceData feed. When device auth is on, RcspAuth
 * owns the link first: incoming packets go to it, OTA-stack writes are dropped, and its own
 * packets leave through sendAuthPacket until onAuthSuccess marks the device authed. BLE writes are
 * split into MTU-sized chunks and sent one at a time from a queue, each confirmed by
 * onCharacteristicWrite or retried after a timeout.
 */
package com.jalrodor.ota

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager
import com.jieli.jl_bt_ota.impl.RcspAuth
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure
import com.jieli.jl_bt_ota.util.BluetoothUtil
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Manages OTA connections over SPP or BLE by extending the OTA library's BluetoothOTAManager.
 */
class JalrodorOtaManager(
    context: Context
) : BluetoothOTAManager(context.applicationContext) {

    /**
     * SPP_UUID is the standard Serial Port Profile UUID and CLIENT_CONFIG_UUID the standard Client
     * Characteristic Configuration descriptor; the other three name the device's OTA service and
     * its write and notify characteristics.
     */
    companion object {
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private val BLE_SERVICE_UUID: UUID = UUID.fromString("E6781EC0-BCE6-11E5-8439-0002A5D5C51B")
        private val BLE_WRITE_UUID: UUID = UUID.fromString("09412640-BCE7-11E5-9E04-0002A5D5C51B")
        private val BLE_NOTIFY_UUID: UUID = UUID.fromString("18AC9920-BCE7-11E5-AE01-0002A5D5C51B")
        private val CLIENT_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
        /**
         * Upper bound that ensureBleConnection waits on its latch for the whole GATT setup chain,
         * from connect to markBleReady.
         */
        private const val BLE_CONNECT_TIMEOUT_MS = 15_000L
    }

    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private val appContext: Context = context.applicationContext

    private var socket: BluetoothSocket? = null
    private var outputStream: OutputStream? = null
    private var inputStream: InputStream? = null
    private var readerThread: Thread? = null
    private var bluetoothGatt: BluetoothGatt? = null
    private var bleWriteCharacteristic: BluetoothGattCharacteristic? = null
    private var bleNotifyCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Created per BLE connect attempt; counted down by markBleReady on success or by
     * closeBleConnection on a failed step, so a teardown wakes the waiter before the timeout.
     */
    private var bleConnectionLatch: CountDownLatch? = null
    /**
     * Negotiated ATT MTU; reset to 20 on each connect attempt and raised only by a successful
     * onMtuChanged. sendDataOverBle derives its chunk size from it.
     */
    private var bleMtuSize: Int = 20

    /**
     * Chunks waiting to be written. It is guarded by synchronizing on the deque itself, because it
     * is filled from the caller's thread and drained from GATT callbacks and from the main-looper
     * timeout.
     */
    private val bleWriteQueue = ArrayDeque<BleWriteTask>()
    /**
     * The chunk currently in flight, kept so that handleBleWriteFailure can requeue it at the
     * front.
     */
    private var bleActiveTask: BleWriteTask? = null
    /**
     * Set from a started writeCharacteristic until its completion, failure or timeout;
     * writeNextBleChunk refuses to start another write while it is set, which keeps one GATT write
     * outstanding.
     */
    @Volatile
    private var isBleWriting: Boolean = false
    /**
     * Main-looper handler used only to post and cancel the per-chunk write timeout.
     */
    private val bleWriteHandler = Handler(Looper.getMainLooper())

    /**
     * Selects which link getConnectedDevice, disconnectBluetoothDevice, sendDataToDevice and
     * sendAuthPacket act on; it is volatile because the reader thread and the GATT callbacks read
     * it.
     */
    @Volatile
    private var currentTransport: TransportMode = TransportMode.SPP
    private var currentOptions: OtaNativeOptions = OtaNativeOptions()
    /**
     * Set by markBleReady once notifications are on and the MTU step is done; ensureBleConnection
     * reuses a GATT link only when this is true.
     */
    private var bleReady: Boolean = false
    /**
     * Starts true; configureForOptions sets it to the opposite of useDeviceAuth, so with auth on
     * each new preparation begins unauthed until onAuthSuccess.
     */
    private var isDeviceAuthed: Boolean = true

    private val rcspAuthListener = object : RcspAuth.OnRcspAuthListener {
        override fun onInitResult(result: Boolean) {
            Log.d(OTA_LOG_TAG, "RcspAuth init result=$result")
        }

        // Marks the device authed, which stops shouldInterceptForAuth from diverting traffic, then
        // reports the connection to the base class so the OTA flow can continue.
        override fun onAuthSuccess(device: BluetoothDevice) {
            Log.d(OTA_LOG_TAG, "RcspAuth success -> ${device.address}")
            isDeviceAuthed = true
            onBtDeviceConnection(device, 1)
        }

        // Clears the authed flag and drops the link that currentTransport selects: the GATT for
        // BLE, the socket for SPP.
        override fun onAuthFailed(device: BluetoothDevice, code: Int, message: String?) {
            Log.e(OTA_LOG_TAG, "RcspAuth failed device=${device.address} code=$code msg=$message")
            isDeviceAuthed = false
            disconnectBluetoothDevice(device)
        }
    }

    /**
     * The sender lambda routes auth packets straight to the link through sendAuthPacket, bypassing
     * sendDataToDevice, which drops everything while auth is pending.
     */
    private val rcspAuth = RcspAuth(
        appContext,
        { device, data -> sendAuthPacket(device, data!!) },
        rcspAuthListener
    )

    /**
     * Turns off the library's own reconnect, auth, MTU change and server use, since auth and MTU
     * are handled in this class; configureForOptions later adjusts priority, auth and MTU per
     * call. Auth attempts time out after 5,000 ms.
     */
    init {
        val bluetoothOTAConfigure = BluetoothOTAConfigure().apply {
            priority = 1
            setUseReconnect(false)
            setUseAuthDevice(false)
            mtu = 20
            setNeedChangeMtu(false)
            setUseJLServer(false)
        }
        configure(bluetoothOTAConfigure)
        RcspAuth.setAuthTimeout(5_000)
    }

    /**
     * Blocks the caller until the link is up: the SPP connect is synchronous, and BLE waits on the
     * latch for up to 15 s. It is synchronized, so one preparation runs at a time. The firmware
     * path is set on bluetoothOption before connecting, and a false result from either ensure
     * method becomes an IOException.
     */
    @SuppressLint("MissingPermission")
    @Synchronized
    @Throws(IOException::class)
    fun prepareOtaConnection(device: BluetoothDevice, firmwarePath: String, options: OtaNativeOptions) {
        Log.d(OTA_LOG_TAG, "JalrodorOtaManager.prepareOtaConnection -> device=${device.address}, file=$firmwarePath options=$options")
        currentOptions = options
        configureForOptions(options)
        bluetoothOption.firmwareFilePath = firmwarePath
        val connected = when (options.transportMode) {
            TransportMode.SPP -> ensureSppConnection(device)
            TransportMode.BLE -> ensureBleConnection(device, options)
        }
        if (!connected) {
            Log.e(OTA_LOG_TAG, "JalrodorOtaManager.prepareOtaConnection -> connection failed ${device.address}")
            throw IOException("Failed to connect device ${device.address}")
        }
        Log.d(OTA_LOG_TAG, "JalrodorOtaManager.prepareOtaConnection -> connection ok, waiting for OTA command")
    }

    /**
     * With auth on, the link may still be authenticating when startOTA runs; sendDataToDevice
     * drops OTA-stack writes until auth succeeds.
     */
    @Throws(IOException::class)
    fun startOta(
        device: BluetoothDevice,
        firmwarePath: String,
        options: OtaNativeOptions,
        callback: IUpgradeCallback
    ) {
        prepareOtaConnection(device, firmwarePath, options)
        Log.d(OTA_LOG_TAG, "JalrodorOtaManager.startOta -> prepared, start OTA now")
        startOTA(callback)
    }

    /**
     * Opens an RFCOMM socket, starts the reader thread, then either runs auth or reports the
     * connection. On a failed auth start, a SecurityException or an IOException, it closes the
     * socket and reports status 2 to the base class before returning false.
     */
    @Synchronized
    private fun ensureSppConnection(device: BluetoothDevice): Boolean {
        currentTransport = TransportMode.SPP
        // Reuse an open socket to the same device instead of reconnecting. configureForOptions has
        // marked it unauthed, so auth runs again when it is on.
        if (socket != null && socket!!.isConnected && BluetoothUtil.deviceEquals(socket?.remoteDevice, device)) {
            // With auth off this returns true without notifying the base class again.
            return !currentOptions.useDeviceAuth || handleConnectionEstablished(device)
        }
        closeSocket()
        return try {
            // Discovery is cancelled first because an ongoing scan slows RFCOMM connects;
            // connect() blocks until the link is up or throws.
            bluetoothAdapter?.cancelDiscovery()
            val newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            newSocket.connect()
            socket = newSocket
            outputStream = newSocket.outputStream
            inputStream = newSocket.inputStream
            Log.d(OTA_LOG_TAG, "JalrodorOtaManager.ensureConnection -> SPP connected ${device.address}")
            // Started before auth so that auth responses have a reader to carry them to rcspAuth.
            startReaderThread()
            if (!handleConnectionEstablished(device)) {
                closeSocket()
                onBtDeviceConnection(device, 2)
                return false
            }
            true
        } catch (se: SecurityException) {
            Log.e(OTA_LOG_TAG, "JalrodorOtaManager.ensureConnection security exception", se)
            onBtDeviceConnection(device, 2)
            closeSocket()
            false
        } catch (io: IOException) {
            Log.e(OTA_LOG_TAG, "JalrodorOtaManager.ensureConnection connect failed", io)
            onBtDeviceConnection(device, 2)
            closeSocket()
            false
        }
    }

    /**
     * Builds a fresh GATT link and blocks the caller while the callback chain in bleGattCallback
     * runs on another thread and finally releases the latch.
     */
    private fun ensureBleConnection(device: BluetoothDevice, options: OtaNativeOptions): Boolean {
        // Reuse the GATT link only if it is to the same device and has finished setup. Auth runs
        // again on it when it is on, as for a reused SPP socket.
        if (bluetoothGatt != null && BluetoothUtil.deviceEquals(bluetoothGatt!!.device, device) && bleReady) {
            currentTransport = TransportMode.BLE
            return !options.useDeviceAuth || handleConnectionEstablished(device)
        }
        // Tears down any earlier GATT link, together with its write queue and latch, before
        // starting over.
        closeBleConnection()
        bleConnectionLatch = CountDownLatch(1)
        bleReady = false
        bleMtuSize = 20
        // Set before connecting: markBleReady starts auth on the GATT callback's thread, and the
        // auth packet's transport is read from this field.
        currentTransport = TransportMode.BLE
        bluetoothGatt = device.connectGatt(
            appContext,
            false,
            bleGattCallback,
            BluetoothDevice.TRANSPORT_LE
        )
        // Success needs the latch released within the timeout and bleReady still true.
        // closeBleConnection also counts the latch down but clears bleReady, so a failed setup
        // returns false as soon as it fails rather than after the full timeout.
        val success = bleConnectionLatch?.await(BLE_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS) == true && bleReady
        if (!success) {
            closeBleConnection()
            onBtDeviceConnection(device, 2)
        }
        return success
    }

    /**
     * Each packet is copied out of the shared 1 KB buffer before it is passed on, because the next
     * read reuses the buffer. Packets go to rcspAuth while auth is pending and to the base class
     * otherwise. Whatever ends the loop, an IOException or an interrupt, the finally block
     * disconnects the remote device.
     */
    private fun startReaderThread() {
        readerThread?.interrupt()
        val localSocket = socket ?: return
        val stream = inputStream ?: return
        val thread = Thread({
            val buffer = ByteArray(1024)
            try {
                while (!Thread.currentThread().isInterrupted && localSocket.isConnected) {
                    // read blocks until data arrives or the stream is closed; closing the stream
                    // in closeSocket is what ends a blocked read.
                    val bytes = stream.read(buffer)
                    if (bytes > 0) {
                        val packet = buffer.copyOf(bytes)
                        val remoteDevice = localSocket.remoteDevice
                        if (shouldInterceptForAuth()) {
                            rcspAuth.handleAuthData(remoteDevice, packet)
                        } else {
                            onReceiveDeviceData(remoteDevice, packet)
                        }
                    }
                }
            } catch (e: IOException) {
                Log.w(OTA_LOG_TAG, "JalrodorOtaManager.readerThread stopped", e)
            } finally {
                disconnectBluetoothDevice(localSocket.remoteDevice)
            }
        }, "ota-spp-reader")
        thread.start()
        readerThread = thread
    }

    /**
     * Interrupts the reader, closes the streams and socket and ignores close errors; the finally
     * block clears the fields and stops auth whether or not closing succeeded. The device is read
     * before the socket is dropped so stopDeviceAuth can still name it.
     */
    @SuppressLint("MissingPermission")
    @Synchronized
    private fun closeSocket() {
        val device = socket?.remoteDevice
        try {
            readerThread?.interrupt()
            readerThread = null
            inputStream?.close()
            outputStream?.close()
            socket?.close()
        } catch (_: IOException) {
        } finally {
            inputStream = null
            outputStream = null
            socket = null
            stopDeviceAuth(device)
        }
    }

    /**
     * Counts the latch down first, so a waiting ensureBleConnection wakes, sees bleReady false and
     * reports failure. It then cancels the pending write timeout, drops the active task and the
     * queue, and disconnects and closes the GATT before stopping auth on its device.
     */
    @SuppressLint("MissingPermission")
    private fun closeBleConnection() {
        val device = bluetoothGatt?.device
        bleReady = false
        bleConnectionLatch?.countDown()
        bleConnectionLatch = null
        bleWriteHandler.removeCallbacks(bleWriteTimeoutRunnable)
        bleActiveTask = null
        isBleWriting = false
        bluetoothGatt?.run {
            disconnect()
            close()
        }
        bluetoothGatt = null
        bleWriteCharacteristic = null
        bleNotifyCharacteristic = null
        bleWriteQueue.clear()
        isBleWriting = false
        stopDeviceAuth(device)
    }

    /**
     * Answers from whichever link currentTransport selects; the other link's fields are ignored.
     */
    override fun getConnectedDevice(): BluetoothDevice? {
        return when (currentTransport) {
            TransportMode.SPP -> socket?.remoteDevice
            TransportMode.BLE -> bluetoothGatt?.device
        }
    }

    /**
     * Reads the SPP socket only, whatever the current transport.
     */
    fun currentDevice(): BluetoothDevice? = socket?.remoteDevice

    override fun getConnectedBluetoothGatt(): BluetoothGatt? = bluetoothGatt

    /**
     * Reconnect hook for the base class; it follows the current transport and reuses the last
     * options.
     */
    @SuppressLint("MissingPermission")
    override fun connectBluetoothDevice(bluetoothDevice: BluetoothDevice?) {
        if (bluetoothDevice == null) return
        if (currentTransport == TransportMode.BLE) {
            ensureBleConnection(bluetoothDevice, currentOptions)
        } else {
            ensureSppConnection(bluetoothDevice)
        }
    }

    /**
     * A null device means whatever device the current link holds, while a different device leaves
     * the link alone. Status 0 goes to the base class before auth is stopped and the link is
     * closed.
     */
    @SuppressLint("MissingPermission")
    override fun disconnectBluetoothDevice(bluetoothDevice: BluetoothDevice?) {
        if (currentTransport == TransportMode.BLE) {
            val device = bluetoothGatt?.device
            if (bluetoothDevice == null || BluetoothUtil.deviceEquals(device, bluetoothDevice)) {
                onBtDeviceConnection(device, 0)
                stopDeviceAuth(device)
                closeBleConnection()
            }
        } else {
            val device = socket?.remoteDevice
            if (bluetoothDevice == null || BluetoothUtil.deviceEquals(device, bluetoothDevice)) {
                onBtDeviceConnection(device, 0)
                stopDeviceAuth(device)
                closeSocket()
            }
        }
    }

    /**
     * Entry point for OTA-stack writes. Null or empty input, and any write while auth is pending,
     * return false. BLE data is queued in chunks, so true there only means it was queued. SPP data
     * is written and flushed synchronously, and a write error drops the link.
     */
    override fun sendDataToDevice(bluetoothDevice: BluetoothDevice?, bytes: ByteArray?): Boolean {
        if (bytes == null || bytes.isEmpty()) return false
        if (shouldInterceptForAuth()) {
            Log.w(OTA_LOG_TAG, "Device auth in progress, drop data from OTA stack")
            return false
        }
        if (currentTransport == TransportMode.BLE) {
            return sendDataOverBle(bluetoothDevice, bytes)
        }
        // With the socket torn down there is no stream, and nothing is delivered.
        val stream = outputStream ?: return false
        return try {
            stream.write(bytes)
            stream.flush()
            Log.d(OTA_LOG_TAG, "JalrodorOtaManager.sendDataToDevice -> size=${bytes.size}")
            true
        } catch (io: IOException) {
            Log.e(OTA_LOG_TAG, "JalrodorOtaManager.sendDataToDevice failed", io)
            disconnectBluetoothDevice(bluetoothDevice)
            false
        }
    }

    /**
     * Releases the base class first, then both links, then the auth helper's listener and state.
     */
    override fun release() {
        super.release()
        closeSocket()
        closeBleConnection()
        rcspAuth.removeListener(rcspAuthListener)
        rcspAuth.destroy()
    }

    /**
     * Example: BLE with auth on and bleMtu 247 gives priority 0, library auth on, mtu 247 and
     * isDeviceAuthed false; SPP without auth gives priority 1 and isDeviceAuthed true.
     */
    private fun configureForOptions(options: OtaNativeOptions) {
        bluetoothOption.priority = if (options.transportMode == TransportMode.BLE) 0 else 1
        bluetoothOption.setUseAuthDevice(options.useDeviceAuth)
        bluetoothOption.mtu = options.bleMtu
        isDeviceAuthed = !options.useDeviceAuth
    }

    /**
     * With auth on, this clears the flag and starts RcspAuth, and the base class hears of the
     * connection later from onAuthSuccess. With auth off, the base class is told at once. It
     * returns false only when startAuth refuses to start.
     */
    private fun handleConnectionEstablished(device: BluetoothDevice): Boolean {
        if (currentOptions.useDeviceAuth) {
            Log.d(OTA_LOG_TAG, "Starting device auth -> ${device.address}")
            isDeviceAuthed = false
            if (!rcspAuth.startAuth(device)) {
                Log.e(OTA_LOG_TAG, "startAuth failed immediately, disconnecting")
                return false
            }
        } else {
            onBtDeviceConnection(device, 1)
        }
        return true
    }

    /**
     * Does nothing with auth off, so isDeviceAuthed stays true on that path.
     */
    private fun stopDeviceAuth(device: BluetoothDevice?) {
        if (!currentOptions.useDeviceAuth) return
        device?.let { rcspAuth.stopAuth(it, false) }
        isDeviceAuthed = false
    }

    /**
     * True only while auth is enabled and not yet successful; both read paths and sendDataToDevice
     * consult it.
     */
    private fun shouldInterceptForAuth(): Boolean = currentOptions.useDeviceAuth && !isDeviceAuthed

    /**
     * Splits the bytes into chunks of the MTU minus the 3-byte ATT header, but at least 20 bytes,
     * queues them and starts the writer. Example: MTU 20 gives max(17, 20) = 20, so 50 bytes
     * become chunks of 20, 20 and 10; MTU 247 gives 244-byte chunks.
     */
    @SuppressLint("MissingPermission")
    private fun sendDataOverBle(device: BluetoothDevice?, bytes: ByteArray): Boolean {
        val gatt = bluetoothGatt ?: run {
            Log.e(OTA_LOG_TAG, "BLE gatt not ready")
            return false
        }
        val characteristic = bleWriteCharacteristic ?: run {
            Log.e(OTA_LOG_TAG, "BLE write characteristic null")
            return false
        }
        val chunkSize = (bleMtuSize - 3).coerceAtLeast(20)
        var offset = 0
        while (offset < bytes.size) {
            val end = (offset + chunkSize).coerceAtMost(bytes.size)
            val chunk = bytes.copyOfRange(offset, end)
            synchronized(bleWriteQueue) {
                bleWriteQueue.add(BleWriteTask(chunk))
            }
            offset = end
        }
        writeNextBleChunk(gatt, characteristic, device)
        return true
    }

    /**
     * Starts the next queued chunk unless one is already in flight. The check and the flag set
     * share the queue lock, so two threads cannot both start a write, and the return inside the
     * synchronized block leaves the whole method. A successful start arms a 2,000 ms timeout; a
     * refused start goes straight to the retry logic.
     */
    @SuppressLint("MissingPermission")
    private fun writeNextBleChunk(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        device: BluetoothDevice?
    ) {
        val gattInstance = gatt ?: return
        val characteristicInstance = characteristic ?: return
        val task = synchronized(bleWriteQueue) {
            if (isBleWriting || bleWriteQueue.isEmpty()) return
            isBleWriting = true
            bleWriteQueue.removeFirst()
        }
        bleActiveTask = task
        // The default write type asks for a write response, so each chunk completes through
        // onCharacteristicWrite.
        characteristicInstance.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        characteristicInstance.value = task.data
        if (!gattInstance.writeCharacteristic(characteristicInstance)) {
            Log.e(OTA_LOG_TAG, "BLE writeCharacteristic failed to start")
            isBleWriting = false
            handleBleWriteFailure(device)
        } else {
            Log.d(OTA_LOG_TAG, "BLE chunk sent size=${task.data.size}")
            bleWriteHandler.removeCallbacks(bleWriteTimeoutRunnable)
            bleWriteHandler.postDelayed(bleWriteTimeoutRunnable, 2_000)
        }
    }

    /**
     * Auth packets skip the intercept check in sendDataToDevice. Over BLE they share the chunk
     * queue with OTA data. Over SPP they are written directly, and a write error is only logged,
     * leaving the link open.
     */
    private fun sendAuthPacket(device: BluetoothDevice?, data: ByteArray): Boolean {
        if (device == null) return false
        return if (currentTransport == TransportMode.BLE) {
            sendDataOverBle(device, data)
        } else {
            try {
                val stream = outputStream ?: return false
                stream.write(data)
                stream.flush()
                true
            } catch (ioe: IOException) {
                Log.e(OTA_LOG_TAG, "Failed to send auth packet over SPP", ioe)
                false
            }
        }
    }

    private val bleWriteTimeoutRunnable = Runnable { onBleWriteTimeout() }

    /**
     * Runs on the main looper 2 s after a write started without an onCharacteristicWrite arriving,
     * and is treated like a failed write.
     */
    private fun onBleWriteTimeout() {
        Log.e(OTA_LOG_TAG, "BLE write timeout, retrying if possible")
        isBleWriting = false
        handleBleWriteFailure(bluetoothGatt?.device)
    }

    /**
     * Requeues the in-flight chunk at the front while its attempt count is below 2, so a chunk is
     * tried at most three times. Failures at attempts 0 and 1 requeue it; the third failure, at
     * attempt 2, clears the queue and disconnects. With no active task it disconnects at once.
     */
    @SuppressLint("MissingPermission")
    private fun handleBleWriteFailure(device: BluetoothDevice?) {
        bleWriteHandler.removeCallbacks(bleWriteTimeoutRunnable)
        val task = bleActiveTask
        if (task != null && task.attempt < 2) {
            task.attempt++
            synchronized(bleWriteQueue) {
                bleWriteQueue.addFirst(task)
            }
            bleActiveTask = null
            writeNextBleChunk(bluetoothGatt, bleWriteCharacteristic, device)
        } else {
            bleActiveTask = null
            synchronized(bleWriteQueue) {
                bleWriteQueue.clear()
            }
            Log.e(OTA_LOG_TAG, "BLE write failed repeatedly, disconnecting.")
            disconnectBluetoothDevice(device)
        }
    }

    /**
     * Reached from onDescriptorWrite or onMtuChanged; the bleReady guard keeps a second call from
     * starting auth twice.
     */
    private fun markBleReady(gatt: BluetoothGatt) {
        if (bleReady) return
        bleReady = true
        // The latch is released once auth has started, so ensureBleConnection can return true
        // while auth is still in progress. If startAuth fails at once, the connection is closed
        // first, and the waiter sees bleReady false.
        val device = gatt.device
        if (!handleConnectionEstablished(device)) {
            closeBleConnection()
        }
        bleConnectionLatch?.countDown()
    }

    /**
     * Runs the BLE setup chain: connect, discover services, enable notifications through the CCCD,
     * optionally request a larger MTU, then markBleReady. Any failed step closes the connection,
     * which wakes the waiting ensureBleConnection.
     */
    private val bleGattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            Log.d(OTA_LOG_TAG, "BLE onConnectionStateChange status=$status newState=$newState device=${gatt.device.address}")
            when (newState) {
                // Discovery starts the chain; its result arrives in onServicesDiscovered.
                BluetoothProfile.STATE_CONNECTED -> gatt.discoverServices()
                BluetoothProfile.STATE_DISCONNECTED -> {
                    onBtDeviceConnection(gatt.device, 0)
                    closeBleConnection()
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(OTA_LOG_TAG, "BLE services discovery failed status=$status")
                closeBleConnection()
                return
            }
            val service = gatt.getService(BLE_SERVICE_UUID)
            if (service == null) {
                Log.e(OTA_LOG_TAG, "BLE service not found")
                closeBleConnection()
                return
            }
            bleWriteCharacteristic = service.getCharacteristic(BLE_WRITE_UUID)
            bleNotifyCharacteristic = service.getCharacteristic(BLE_NOTIFY_UUID)
            val notify = bleNotifyCharacteristic
            if (bleWriteCharacteristic == null || notify == null) {
                Log.e(OTA_LOG_TAG, "BLE characteristics missing")
                closeBleConnection()
                return
            }
            // Enabling notification locally is only half the step; the CCCD write below asks the
            // device to send notifications, and its completion drives the next step.
            gatt.setCharacteristicNotification(notify, true)
            val descriptor = notify.getDescriptor(CLIENT_CONFIG_UUID)
            if (descriptor == null) {
                Log.e(OTA_LOG_TAG, "BLE notify descriptor missing")
                closeBleConnection()
                return
            }
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            if (!gatt.writeDescriptor(descriptor)) {
                Log.e(OTA_LOG_TAG, "Failed to write notify descriptor")
                closeBleConnection()
            }
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.uuid == CLIENT_CONFIG_UUID && status == BluetoothGatt.GATT_SUCCESS) {
                // Example: bleMtu 247 requests 247, and readiness then waits for onMtuChanged;
                // bleMtu 20, or a refused request, marks the link ready at once with MTU 20.
                if (currentOptions.bleMtu > 20) {
                    val requested = gatt.requestMtu(currentOptions.bleMtu)
                    Log.d(OTA_LOG_TAG, "BLE request MTU=${currentOptions.bleMtu} result=$requested")
                    if (!requested) {
                        markBleReady(gatt)
                    }
                } else {
                    markBleReady(gatt)
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(OTA_LOG_TAG, "Descriptor write failed status=$status")
                closeBleConnection()
            }
        }

        // The BLE counterpart of the SPP reader thread: notifications go to auth while it is
        // pending and to the base class otherwise.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (characteristic.uuid == BLE_NOTIFY_UUID) {
                val data = characteristic.value ?: return
                if (data.isEmpty()) return
                if (shouldInterceptForAuth()) {
                    rcspAuth.handleAuthData(gatt.device, data)
                } else {
                    onReceiveDeviceData(gatt.device, data)
                }
            }
        }

        // Completes one chunk: clears the timeout and the writing flag, then either retries
        // through handleBleWriteFailure or drops the task and starts the next chunk.
        @SuppressLint("MissingPermission")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (characteristic.uuid == BLE_WRITE_UUID) {
                bleWriteHandler.removeCallbacks(bleWriteTimeoutRunnable)
                isBleWriting = false
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e(OTA_LOG_TAG, "BLE write failed status=$status")
                    handleBleWriteFailure(gatt.device)
                } else {
                    bleActiveTask = null
                    writeNextBleChunk(gatt, characteristic, gatt.device)
                }
            }
        }

        // A failed status leaves bleMtuSize at 20. Setup continues either way, since markBleReady
        // ignores repeat calls.
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            Log.d(OTA_LOG_TAG, "BLE MTU changed mtu=$mtu status=$status")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                bleMtuSize = mtu
                // Let the OTA stack know about the negotiated MTU
                this@JalrodorOtaManager.onMtuChanged(gatt, mtu, status)
            }
            if (!bleReady) {
                markBleReady(gatt)
            }
        }
    }

    /**
     * attempt counts the retries of this chunk; handleBleWriteFailure raises it.
     */
    private data class BleWriteTask(var data: ByteArray, var attempt: Int = 0)
}
