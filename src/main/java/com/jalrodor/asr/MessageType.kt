/*
 * Four-bit message type codes for the high nibble of header byte 1.
 */
package com.jalrodor.asr

internal object MessageType {
    const val CLIENT_FULL_REQUEST = 0x1
    const val CLIENT_AUDIO_ONLY_REQUEST = 0x2
    const val SERVER_FULL_RESPONSE = 0x9
    const val SERVER_ERROR_RESPONSE = 0xF
}
