@file:JvmName("DoubaoAsrModuleKt")

package com.jalrodor.asr

/**
 * Name JavaScript uses to look up this module in NativeModules.
 */
internal const val MODULE_NAME = "DoubaoASRModule"

internal const val LOG_TAG = "DoubaoASR"
