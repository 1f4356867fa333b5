/*
 * Transport choices for OTA: null or any string other than "ble", in any letter case, means SPP.
 */
package com.jalrodor.ota

enum class TransportMode {
    SPP,
    BLE;

    companion object {
        fun fromString(value: String?): TransportMode =
            when (value?.lowercase()) {
                "ble" -> BLE
                else -> SPP
            }
    }
}
