/*
 * Names Android output-format integer codes; fromValue finds the matching constant and maps
 * unknown codes, such as 5, to DEFAULT.
 */
package com.jalrodor

enum class OutputFormatAndroidType(val value: Int) {
  DEFAULT(0),
  THREE_GPP(1),
  MPEG_4(2),
  AMR_NB(3),
  AMR_WB(4),
  MPEG_2_TS(8),
  WEBM(9);

  companion object {
    fun fromValue(value: Int): OutputFormatAndroidType {
      return values().find { it.value == value } ?: DEFAULT
    }
  }
}
