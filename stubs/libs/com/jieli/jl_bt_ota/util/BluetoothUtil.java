// Stand-in for the JieLi Bluetooth OTA SDK (com.jieli.jl_bt_ota), which no registry serves.
package com.jieli.jl_bt_ota.util;

import android.bluetooth.BluetoothDevice;

public final class BluetoothUtil {
    private BluetoothUtil() {}

    /** Two devices are the same when both exist and their addresses match. */
    public static boolean deviceEquals(BluetoothDevice a, BluetoothDevice b) {
        return a != null && b != null && a.getAddress().equalsIgnoreCase(b.getAddress());
    }
}
