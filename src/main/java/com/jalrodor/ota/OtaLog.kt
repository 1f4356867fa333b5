/*
 * Shared Logcat tag for the OTA module's log lines.
 */
package com.jalrodor.ota

const val OTA_LOG_TAG = "JalrodorOTA"
