/*
 * Holds one recording progress snapshot; every field defaults to zero or false.
 */
package com.jalrodor

data class RecordBackType (  
    val isRecording: Boolean = false,  
    val currentPosition: Long = 0,  
    val currentMetering: Float = 0f,  
    val recordSecs: Long = 0  
  )
