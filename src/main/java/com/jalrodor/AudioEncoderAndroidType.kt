package com.jalrodor

/**
 * MediaRecorder.AudioEncoder's codes. Unknown values map to DEFAULT instead of throwing.
 */
enum class AudioEncoderAndroidType(val value: Int) {
    DEFAULT(0),
    AMR_NB(1),
    AMR_WB(2),
    AAC(3),
    HE_AAC(4),
    AAC_ELD(5),
    VORBIS(6);

    companion object {
        fun fromValue(value: Int): AudioEncoderAndroidType {
            return values().find { it.value == value } ?: DEFAULT
        }
    }
}
