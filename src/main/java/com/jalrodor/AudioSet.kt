/*
 * Holds the settings for one recording as an immutable value, with factory presets in the
 * companion object. Every preset uses the microphone source, MPEG-4 output, the AAC encoder, one
 * channel and includeBase64 true. The presets differ only in the quality label, sampling rate and
 * bit rate.
 */
package com.jalrodor

/**
 * 音频设置配置类
 */
data class AudioSet(
    val audioSourceAndroid: AudioSourceAndroidType = AudioSourceAndroidType.MIC,
    val outputFormatAndroid: OutputFormatAndroidType = OutputFormatAndroidType.MPEG_4,
    val audioEncoderAndroid: AudioEncoderAndroidType = AudioEncoderAndroidType.AAC,
    val audioQuality: AudioQualityType = AudioQualityType.MEDIUM,
    val audioChannels: Int = 1,
    val audioSamplingRate: Int = 44100,
    val audioEncodingBitRate: Int = 128000,
    val includeBase64: Boolean = true,
) {
    companion object {
        /**
         * 根据质量类型创建默认的 AudioSet 配置
         */
        fun getByQuality(quality: AudioQualityType): AudioSet {
            // The when is an exhaustive expression, so a new quality constant fails to compile
            // until a branch is added here. LOW gives 22050 Hz at 64000 bps, MEDIUM gives 44100 Hz
            // at 128000 bps and HIGH gives 48000 Hz at 192000 bps. The MEDIUM preset equals
            // `AudioSet()` under data-class equality.
            return when (quality) {
                AudioQualityType.LOW -> AudioSet(
                    audioSourceAndroid = AudioSourceAndroidType.MIC,
                    outputFormatAndroid = OutputFormatAndroidType.MPEG_4,
                    audioEncoderAndroid = AudioEncoderAndroidType.AAC,
                    audioQuality = quality,
                    audioChannels = 1,
                    audioSamplingRate = 22050,
                    audioEncodingBitRate = 64000,
                    includeBase64 = true
                )
                AudioQualityType.MEDIUM -> AudioSet(
                    audioSourceAndroid = AudioSourceAndroidType.MIC,
                    outputFormatAndroid = OutputFormatAndroidType.MPEG_4,
                    audioEncoderAndroid = AudioEncoderAndroidType.AAC,
                    audioQuality = quality,
                    audioChannels = 1,
                    audioSamplingRate = 44100,
                    audioEncodingBitRate = 128000,
                    includeBase64 = true
                )
                AudioQualityType.HIGH -> AudioSet(
                    audioSourceAndroid = AudioSourceAndroidType.MIC,
                    outputFormatAndroid = OutputFormatAndroidType.MPEG_4,
                    audioEncoderAndroid = AudioEncoderAndroidType.AAC,
                    audioQuality = quality,
                    audioChannels = 1,
                    audioSamplingRate = 48000,
                    audioEncodingBitRate = 192000,
                    includeBase64 = true
                )
            }
        }

        /**
         * 创建默认配置（高质量标记，44100Hz / 128kbps）
         */
        fun getDefault(): AudioSet {
            // Carries the HIGH label with the MEDIUM rates. It therefore differs from
            // `getByQuality(HIGH)` in its rates, and from `AudioSet()` only in `audioQuality`, so
            // neither compares equal to it.
            return AudioSet(
                audioSourceAndroid = AudioSourceAndroidType.MIC,
                outputFormatAndroid = OutputFormatAndroidType.MPEG_4,
                audioEncoderAndroid = AudioEncoderAndroidType.AAC,
                audioQuality = AudioQualityType.HIGH,
                audioChannels = 1,
                audioSamplingRate = 44100,
                audioEncodingBitRate = 128000,
                includeBase64 = true
            )
        }
    }
}
