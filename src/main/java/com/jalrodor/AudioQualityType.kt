/*
 * Maps quality strings to constants; `fromValue` needs an exact match and returns MEDIUM for
 * anything else.
 */
package com.jalrodor

/**
 * 音频质量类型枚举
 */
enum class AudioQualityType(val value: String) {
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high");

    companion object {
        fun fromValue(value: String): AudioQualityType {
            return values().find { it.value == value } ?: MEDIUM
        }
    }
}
