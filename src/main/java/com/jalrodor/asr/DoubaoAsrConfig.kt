package com.jalrodor.asr

/**
 * 豆包语音识别会话的配置项。
 */
data class DoubaoAsrConfig(
    val appKey: String,
    val modelName: String = "bigmodel",
    val sampleRate: Int = 16000,
    val format: String = "pcm",
    val resourceId: String = "volc.bigasr.sauc.duration",
    val url: String = "wss://openspeech.bytedance.com/api/v3/sauc/bigmodel_async",
    val enableItn: Boolean = true,
    val enablePunc: Boolean = true,
    val enableDdc: Boolean = false,
    val showUtterances: Boolean = false,
    val enableNonStream: Boolean = false
)
