// Stand-in for the JieLi Bluetooth OTA SDK (com.jieli.jl_bt_ota), which no registry serves.
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * The OTA stack. The subclass supplies the transport (connect, disconnect, send) and reports in
 * what the device says (onBtDeviceConnection, onReceiveDeviceData, onMtuChanged). Requests wait
 * for the device to be reported connected (state 1). The upgrade sends OTA_BEGIN (file size),
 * the file in OTA_DATA frames of at most the MTU, OTA_END (CRC32), and waits for the device's
 * OTA_END reply, whose status byte 0 means the image was taken.
 */
public abstract class BluetoothOTAManager {
    public static final int ERR_NOT_CONNECTED = 0x1001;
    public static final int ERR_SEND_FAILED = 0x1002;
    public static final int ERR_TIMEOUT = 0x1003;
    public static final int ERR_FILE = 0x1004;
    public static final int ERR_DEVICE = 0x1005;
    public static final int ERR_BUSY = 0x1006;

    private static final long REPLY_TIMEOUT_MS = 10_000;

    private BluetoothOTAConfigure option = new BluetoothOTAConfigure();
    private final OtaFrames.Parser parser = new OtaFrames.Parser();
    private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private final Object connectionLock = new Object();
    private volatile int connectionState;
    private volatile int sendSize = 20;
    private volatile boolean cancelled;
    private Thread worker;

    public BluetoothOTAManager(Context context) {}

    public void configure(BluetoothOTAConfigure configure) {
        option = configure;
        sendSize = configure.getMtu();
    }

    public BluetoothOTAConfigure getBluetoothOption() {
        return option;
    }

    public abstract BluetoothDevice getConnectedDevice();

    public abstract BluetoothGatt getConnectedBluetoothGatt();

    public abstract void connectBluetoothDevice(BluetoothDevice device);

    public abstract void disconnectBluetoothDevice(BluetoothDevice device);

    public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    /** state: 0 disconnected, 1 connected, 2 connection failed */
    public void onBtDeviceConnection(BluetoothDevice device, int state) {
        synchronized (connectionLock) {
            connectionState = state;
            if (state == 1) sendSize = option.getMtu();
            connectionLock.notifyAll();
        }
    }

    public void onReceiveDeviceData(BluetoothDevice device, byte[] data) {
        if (data == null) return;
        replies.addAll(parser.feed(data));
    }

    /** A negotiated ATT MTU leaves mtu - 3 bytes a write. */
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) sendSize = mtu - 3;
    }

    public void queryMandatoryUpdate(IActionCallback<TargetInfoResponse> callback) {
        run(() -> {
            byte[] reply = request(OtaFrames.TARGET_INFO, new byte[0]);
            callback.onSuccess(new TargetInfoResponse(new String(OtaFrames.payload(reply), StandardCharsets.UTF_8)));
        }, callback::onError);
    }

    public void startOTA(IUpgradeCallback callback) {
        cancelled = false;
        run(() -> {
            byte[] image;
            try {
                image = Files.readAllBytes(new File(option.getFirmwareFilePath()).toPath());
            } catch (Exception e) {
                throw new OtaError(ERR_FILE, 0, "cannot read firmware: " + e.getMessage());
            }
            callback.onStartOTA();
            send(OtaFrames.OTA_BEGIN, OtaFrames.int32(image.length));
            int piece = Math.max(1, sendSize - OtaFrames.HEADER);
            for (int offset = 0; offset < image.length; offset += piece) {
                if (cancelled) {
                    callback.onCancelOTA();
                    return;
                }
                send(OtaFrames.OTA_DATA, Arrays.copyOfRange(image, offset, Math.min(image.length, offset + piece)));
                callback.onProgress(0, 100f * Math.min(image.length, offset + piece) / image.length);
            }
            CRC32 crc = new CRC32();
            crc.update(image);
            byte[] reply = request(OtaFrames.OTA_END, OtaFrames.int32(crc.getValue()));
            byte[] status = OtaFrames.payload(reply);
            if (status.length == 0 || status[0] != 0) {
                throw new OtaError(ERR_DEVICE, status.length == 0 ? -1 : status[0], "device refused the image");
            }
            callback.onStopOTA();
        }, callback::onError);
    }

    public void cancelOTA() {
        cancelled = true;
    }

    public void release() {
        cancelled = true;
        Thread t = worker;
        if (t != null) t.interrupt();
    }

    private interface Job {
        void run() throws OtaError, InterruptedException;
    }

    private interface OnError {
        void onError(BaseError error);
    }

    private static final class OtaError extends Exception {
        final BaseError error;

        OtaError(int code, int subCode, String message) {
            super(message);
            error = new BaseError(code, subCode, message);
        }
    }

    /** Runs one request at a time on the stack's own thread, as the device talks back asynchronously. */
    private synchronized void run(Job job, OnError onError) {
        if (worker != null && worker.isAlive() && worker != Thread.currentThread()) {
            onError.onError(new BaseError(ERR_BUSY, 0, "OTA stack busy"));
            return;
        }
        worker = new Thread(() -> {
            try {
                awaitConnected();
                job.run();
            } catch (OtaError e) {
                onError.onError(e.error);
            } catch (InterruptedException e) {
                onError.onError(new BaseError(ERR_TIMEOUT, 0, "interrupted"));
            }
        }, "jl-ota-stack");
        worker.start();
    }

    private void awaitConnected() throws OtaError, InterruptedException {
        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        synchronized (connectionLock) {
            while (connectionState != 1) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0 || connectionState == 2) {
                    throw new OtaError(ERR_NOT_CONNECTED, connectionState, "device not connected");
                }
                connectionLock.wait(left);
            }
        }
    }

    private void send(int cmd, byte[] payload) throws OtaError {
        if (!sendDataToDevice(getConnectedDevice(), OtaFrames.encode(cmd, payload))) {
            throw new OtaError(ERR_SEND_FAILED, cmd, "send to device failed");
        }
    }

    private byte[] request(int cmd, byte[] payload) throws OtaError, InterruptedException {
        replies.clear();
        send(cmd, payload);
        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        while (true) {
            byte[] reply = replies.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (reply == null) throw new OtaError(ERR_TIMEOUT, cmd, "no reply from device");
            if (OtaFrames.cmd(reply) == OtaFrames.ERROR) {
                byte[] p = OtaFrames.payload(reply);
                throw new OtaError(p.length > 0 ? p[0] & 0xFF : -1, p.length > 1 ? p[1] & 0xFF : -1, "device error");
            }
            if (OtaFrames.cmd(reply) == (cmd | OtaFrames.REPLY)) return reply;
        }
    }
}
