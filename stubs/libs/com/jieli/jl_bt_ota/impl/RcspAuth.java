// Stand-in for the JieLi Bluetooth OTA SDK (com.jieli.jl_bt_ota), which no registry serves.
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Device authentication: startAuth sends a random challenge (command 0x10); the device proves
 * itself by answering (0x90) with the challenge's bytes in reverse order.
 */
public class RcspAuth {
    public interface IRcspAuthOp {
        boolean sendAuthDataToDevice(BluetoothDevice device, byte[] data);
    }

    public interface OnRcspAuthListener {
        void onInitResult(boolean result);

        void onAuthSuccess(BluetoothDevice device);

        void onAuthFailed(BluetoothDevice device, int code, String message);
    }

    public static final int ERR_AUTH_TIMEOUT = 1;
    public static final int ERR_AUTH_WRONG_ANSWER = 2;

    private static long authTimeoutMs = 5_000;

    private final IRcspAuthOp sender;
    private final List<OnRcspAuthListener> listeners = new ArrayList<>();
    private final Map<String, byte[]> challenges = new HashMap<>();
    private final Map<String, OtaFrames.Parser> parsers = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();

    public RcspAuth(Context context, IRcspAuthOp sender, OnRcspAuthListener listener) {
        this.sender = sender;
        if (listener != null) {
            listeners.add(listener);
            listener.onInitResult(true);
        }
    }

    public static void setAuthTimeout(long timeoutMs) {
        authTimeoutMs = timeoutMs;
    }

    public boolean startAuth(BluetoothDevice device) {
        if (device == null) return false;
        byte[] challenge = new byte[16];
        random.nextBytes(challenge);
        String address = device.getAddress();
        synchronized (this) {
            challenges.put(address, challenge);
            parsers.put(address, new OtaFrames.Parser());
        }
        handler.postDelayed(() -> {
            if (takeChallenge(address) != null) {
                notifyFailed(device, ERR_AUTH_TIMEOUT, "auth timeout");
            }
        }, authTimeoutMs);
        if (!sender.sendAuthDataToDevice(device, OtaFrames.encode(OtaFrames.AUTH, challenge))) {
            takeChallenge(address);
            return false;
        }
        return true;
    }

    public void handleAuthData(BluetoothDevice device, byte[] data) {
        if (device == null || data == null) return;
        OtaFrames.Parser parser;
        synchronized (this) {
            parser = parsers.get(device.getAddress());
        }
        if (parser == null) return;
        for (byte[] frame : parser.feed(data)) {
            if (OtaFrames.cmd(frame) != (OtaFrames.AUTH | OtaFrames.REPLY)) continue;
            byte[] challenge = takeChallenge(device.getAddress());
            if (challenge == null) return;
            byte[] expected = new byte[challenge.length];
            for (int i = 0; i < challenge.length; i++) expected[i] = challenge[challenge.length - 1 - i];
            if (Arrays.equals(expected, OtaFrames.payload(frame))) {
                for (OnRcspAuthListener l : listenersCopy()) l.onAuthSuccess(device);
            } else {
                notifyFailed(device, ERR_AUTH_WRONG_ANSWER, "wrong auth answer");
            }
            return;
        }
    }

    public void stopAuth(BluetoothDevice device, boolean notify) {
        if (device == null) return;
        if (takeChallenge(device.getAddress()) != null && notify) {
            notifyFailed(device, ERR_AUTH_TIMEOUT, "auth stopped");
        }
    }

    public synchronized void removeListener(OnRcspAuthListener listener) {
        listeners.remove(listener);
    }

    public synchronized void destroy() {
        handler.removeCallbacksAndMessages(null);
        challenges.clear();
        parsers.clear();
        listeners.clear();
    }

    private synchronized byte[] takeChallenge(String address) {
        parsers.remove(address);
        return challenges.remove(address);
    }

    private synchronized List<OnRcspAuthListener> listenersCopy() {
        return new ArrayList<>(listeners);
    }

    private void notifyFailed(BluetoothDevice device, int code, String message) {
        for (OnRcspAuthListener l : listenersCopy()) l.onAuthFailed(device, code, message);
    }
}
