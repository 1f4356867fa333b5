/*
 * Holds the integer codes for the two compression choices, none and gzip.
 */
package com.jalrodor.asr

object CompressionType {
    const val NONE = 0x0
    const val GZIP = 0x1
}
