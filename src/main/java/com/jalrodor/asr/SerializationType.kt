/*
 * Four-bit payload serialization codes for the high nibble of header byte 2.
 */
package com.jalrodor.asr

internal object SerializationType {
    const val NO_SERIALIZATION = 0x0
    const val JSON = 0x1
}
