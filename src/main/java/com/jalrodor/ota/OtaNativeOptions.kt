/*
 * Parses the JS options map for an OTA run into typed values, falling back to SPP, no device auth
 * and an MTU of 20 when the map is null or a key is missing.
 */
package com.jalrodor.ota

import com.facebook.react.bridge.ReadableMap

data class OtaNativeOptions(
    val transportMode: TransportMode = TransportMode.SPP,
    val useDeviceAuth: Boolean = false,
    val bleMtu: Int = 20
) {
    companion object {
        fun fromReadableMap(map: ReadableMap?): OtaNativeOptions {
            if (map == null) {
                return OtaNativeOptions()
            }
            val transportMode = if (map.hasKey("transportMode")) {
                TransportMode.fromString(map.getString("transportMode"))
            } else {
                TransportMode.SPP
            }
            val useDeviceAuth = if (map.hasKey("useDeviceAuth")) {
                map.getBoolean("useDeviceAuth")
            } else {
                false
            }
            val bleMtu = if (map.hasKey("bleMtu")) {
                map.getInt("bleMtu")
            } else {
                20
            }
            // Out-of-range MTUs are clamped, e.g. 600 becomes 509 and 0 becomes 20.
            val coerced = bleMtu.coerceIn(20, 509)
            return OtaNativeOptions(transportMode, useDeviceAuth, coerced)
        }
    }
}
