/*
 * Recorder status snapshot whose defaults describe an idle recorder at 00:00 with an empty path.
 */
package com.jalrodor

data class RecordingState(  
  val isRecording: Boolean = false,  
  val isPaused: Boolean = false,  
  val duration: Long = 0,  
  val durationText: String = "00:00",  
  val filePath: String = "",  
  val state: String = "IDLE"  
)
