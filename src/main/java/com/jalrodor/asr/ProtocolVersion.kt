/*
 * Protocol version written into the high nibble of header byte 0.
 */
package com.jalrodor.asr

internal object ProtocolVersion {
    const val V1 = 0x1
}
