/*
 * Shared log tag used by the package's Android log calls.
 */
package com.jalrodor.asr

internal const val TAG = "DoubaoASR"
