/*
 * Four-bit sequence flag codes for the low nibble of header byte 1.
 */
package com.jalrodor.asr

internal object MessageTypeSpecificFlags {
    const val NO_SEQUENCE = 0x0
    const val POS_SEQUENCE = 0x1
    const val NEG_SEQUENCE = 0x2
    const val NEG_WITH_SEQUENCE = 0x3
}
