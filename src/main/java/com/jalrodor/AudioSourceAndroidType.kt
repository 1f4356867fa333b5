package com.jalrodor

/**
 * Unknown values map to DEFAULT instead of throwing, so any Int from the JS side yields some
 * entry.
 */
enum class AudioSourceAndroidType(val value: Int) {
    DEFAULT(0),
    MIC(1),                       // 裸录机麦 无回声抑制 增益低 16K有效声音频率

    VOICE_UPLINK(2),              // 系统限制，无效配置

    VOICE_DOWNLINK(3),            // 系统限制，无效配置

    VOICE_CALL(4),                // 系统限制，无效配置

    CAMCORDER(5),                 // 内置麦克风配置，通常用于摄像时，适用 前置扬声器 后置扬声器

    VOICE_RECOGNITION(6),         // 语音识别时使用， 降噪 标注

    VOICE_COMMUNICATION(7),       // 用于没有系统回声消除器 有降噪 增益低 适用于蓝牙

    REMOTE_SUBMIX(8),             // 系统限制，无效配置

    UNPROCESSED(9);               // 避免回音和版权以及增益的音频采样类型 含噪音 如果只记录内容 直播等 建议先 增益 后降噪
    companion object {
        fun fromValue(value: Int): AudioSourceAndroidType {
            return values().find { it.value == value } ?: DEFAULT
        }
    }
}
