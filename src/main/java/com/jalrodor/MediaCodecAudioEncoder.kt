/*
 * Wraps an Android MediaCodec AAC encoder that takes 16-bit PCM chunks and hands back each encoded
 * buffer, and can also write those buffers to an MP4 file through MediaMuxer or to a raw ADTS
 * stream. The caller sets parameters with configure, starts with start or startWithFile, feeds
 * chunks through encode or encodeToFile, calls signalEndOfStream to drain the last frames, and
 * ends with stop. The codec, the output target, the muxer-started flag and the running sample
 * count are state shared across those calls. encode and signalEndOfStream choose the output target
 * by which of mediaMuxer and outputStream is set.
 */
package com.jalrodor

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log

import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

/**
 * MediaCodec音频编码器
 * 将PCM音频数据编码为AAC格式
 */
class MediaCodecAudioEncoder {
  companion object {
    private const val TAG = "MediaCodecAudioEncoder"
    private const val DEFAULT_SAMPLE_RATE = 44100
    private const val DEFAULT_BIT_RATE = 64000
    private const val DEFAULT_CHANNEL_COUNT = 1
  }

  private var mediaCodec: MediaCodec? = null
  /**
   * Set only once the codec has started. While it is false, encode, signalEndOfStream and stop all
   * return without touching the codec.
   */
  private var isEncoding = false

  /**
   * These are read when start builds the codec format, and again on every encode for timestamps
   * and ADTS headers. A configure call therefore reaches the codec only at the next start.
   */
  private var sampleRate = DEFAULT_SAMPLE_RATE
  private var bitRate = DEFAULT_BIT_RATE
  private var channelCount = DEFAULT_CHANNEL_COUNT

  // 用于跟踪已提交的采样数
  private var totalInputSamples: Long = 0

  // 用于MediaMuxer模式
  private var mediaMuxer: MediaMuxer? = null
  private var outputStream: FileOutputStream? = null
  /**
   * A value of -1 means no track has been added yet. The first non-empty output buffer sets it
   * when it starts the muxer.
   */
  private var audioTrackIndex: Int = -1
  private var isMuxerStarted = false
  private var useMuxer = false // 是否使用MediaMuxer封装

  /**
   * 配置编码器参数
   */
  fun configure(
    sampleRate: Int = DEFAULT_SAMPLE_RATE,
    bitRate: Int = DEFAULT_BIT_RATE,
    channelCount: Int = DEFAULT_CHANNEL_COUNT,
    useMuxer: Boolean = false
  ) {
    // Only stores the values. startWithFile later overwrites useMuxer with its own argument.
    this.sampleRate = sampleRate
    this.bitRate = bitRate
    this.channelCount = channelCount
    this.useMuxer = useMuxer
  }
  
  /**
   * 开始编码（仅编码，不输出到文件）
   */
  fun start(): Boolean {
    return try {
      val format = MediaFormat.createAudioFormat(
        MediaFormat.MIMETYPE_AUDIO_AAC,
        sampleRate,
        channelCount
      ).apply {
        setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        // encode puts a whole chunk into one input buffer. A chunk larger than that buffer's
        // capacity makes put throw, and encode's catch logs the exception.
        setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
      }

      mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
        configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        start()
      }

      isEncoding = true
      // Timestamps restart at zero on every start.
      totalInputSamples = 0
      true
    } catch (e: IOException) {
      Log.e(TAG, "Failed to start encoder", e)
      false
    } catch (e: Exception) {
      Log.e(TAG, "Unexpected error starting encoder", e)
      false
    }
  }
  
  /**
   * 开始编码并输出文件（支持MediaMuxer或ADTS格式）
   * @param outputPath 输出文件路径
   * @param useMuxer 是否使用MediaMuxer封装
   */
  fun startWithFile(outputPath: String, useMuxer: Boolean = false): Boolean {
    return try {
      this.useMuxer = useMuxer
      
      if (useMuxer) {
        // 使用MediaMuxer封装为MP4格式
        mediaMuxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
      } else {
        // 使用ADTS格式
        outputStream = FileOutputStream(outputPath)
      }
      
      // The output target is opened before the codec; encode() chooses where to write by which of
      // mediaMuxer and outputStream is non-null. If the codec can't start, the target is closed.
      start().also { started ->
        if (!started) {
          mediaMuxer?.release()
          mediaMuxer = null
          outputStream?.close()
          outputStream = null
        }
      }
    } catch (e: Exception) {
      Log.e(TAG, "Failed to start encoder with file output", e)
      false
    }
  }
  
  /**
   * 创建ADTS头（用于AAC文件）
   */
  private fun createADTSHeader(length: Int): ByteArray {
    // Builds the 7-byte ADTS header for one AAC frame whose payload is length bytes. Example with
    // a 200-byte payload, mono, 44100 Hz: frameLength is 207. Byte 2 is 0x40 or 0x10 or 0, which
    // gives 0x50. Byte 3 is 0x40, because 207 shr 11 is 0. Byte 4 is 207 shr 3 = 25. Byte 5 is
    // (207 and 7) shl 5 = 0xE0.
    val header = ByteArray(7)
    val profile = 2 // AAC LC
    // Any rate not in this table gets index 4, the same index as 44100.
    val sampleRateIndex = when (sampleRate) {
      96000 -> 0
      88200 -> 1
      64000 -> 2
      48000 -> 3
      44100 -> 4
      32000 -> 5
      24000 -> 6
      22050 -> 7
      16000 -> 8
      12000 -> 9
      11025 -> 10
      8000 -> 11
      else -> 4
    }
    val channelConfig = channelCount
    // 帧长度包含7字节的ADTS头
    val frameLength = length + 7
    
    header[0] = 0xFF.toByte() // Syncword
    header[1] = 0xF1.toByte() // Syncword + ID + Layer + Protection
    header[2] = ((((profile - 1) and 0x3) shl 6) or ((sampleRateIndex and 0xF) shl 2) or (channelConfig shr 2)).toByte()
    // The frame length is a 13-bit value split over bytes 3 to 5: its top 2 bits, then the middle
    // 8, then the low 3 in the top of byte 5.
    header[3] = (((channelConfig and 0x3) shl 6) or ((frameLength shr 11) and 0x3)).toByte()
    header[4] = ((frameLength shr 3) and 0xFF).toByte()
    header[5] = ((frameLength and 0x7) shl 5).toByte()
    header[6] = 0xFC.toByte()
    
    return header
  }

  /**
   * 编码PCM数据
   * @param input PCM数据
   * @param callback 编码后的数据回调
   */
  fun encode(input: ByteArray, callback: (ByteArray) -> Unit) {
    // Each call submits at most one input chunk, then drains only the output that is ready within
    // 1000 µs per poll. Output for a chunk can therefore arrive in a later call or in
    // signalEndOfStream.
    if (!isEncoding) {
      Log.w(TAG, "Encoder is not started")
      return
    }

    val codec = mediaCodec ?: return

    try {
      // 放入输入缓冲区
      val inputBufferIndex = codec.dequeueInputBuffer(1000)
      if (inputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        return
      } else if (inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
        Log.w(TAG, "Input buffer full, skipping frame")
        return
      }

      if (inputBufferIndex >= 0) {
        val inputBuffer = codec.getInputBuffer(inputBufferIndex)
        inputBuffer?.clear()
        inputBuffer?.put(input)

        // 计算采样数（PCM 16位 = 2字节）
        val inputSamples = input.size / (channelCount * 2)
        
        // 基于采样数计算时间戳（微秒）
        val presentationTimeUs = (totalInputSamples * 1_000_000L) / sampleRate
        
        codec.queueInputBuffer(
          inputBufferIndex,
          0,
          input.size,
          presentationTimeUs,
          0
        )
        
        // 更新已提交的样本总数
        totalInputSamples += inputSamples.toLong()
      }

      // 获取输出
      val bufferInfo = MediaCodec.BufferInfo()
      var outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 1000)

      // Any negative index ends the drain for this call, including the format-change result. The
      // muxer instead reads codec.outputFormat when output first arrives.
      while (outputBufferIndex >= 0) {
        val outputBuffer = codec.getOutputBuffer(outputBufferIndex)
        if (outputBuffer != null && bufferInfo.size > 0) {
          val outputData = ByteArray(bufferInfo.size)
          outputBuffer.position(bufferInfo.offset)
          outputBuffer.get(outputData, 0, bufferInfo.size)

          // 输出到文件
          if (useMuxer && mediaMuxer != null) {
            // 使用MediaMuxer封装
            if (!isMuxerStarted) {
              val newFormat = codec.outputFormat
              if (newFormat != null) {
                audioTrackIndex = mediaMuxer!!.addTrack(newFormat)
                mediaMuxer!!.start()
                isMuxerStarted = true
              }
            }
            if (isMuxerStarted && audioTrackIndex >= 0) {
              val byteBuffer = ByteBuffer.allocateDirect(bufferInfo.size)
              byteBuffer.put(outputData)
              byteBuffer.position(0)
              mediaMuxer!!.writeSampleData(audioTrackIndex, byteBuffer, bufferInfo)
            }
          } else if (outputStream != null && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            // 使用ADTS格式写入. The codec-config buffer is not audio: ADTS carries the
            // configuration in each header instead.
            val adtsHeader = createADTSHeader(bufferInfo.size)
            outputStream!!.write(adtsHeader)
            outputStream!!.write(outputData)
          }

          // The callback runs for every non-empty output buffer after the file write, including
          // the codec-config buffer that the ADTS branch skips.
          callback(outputData)
        }

        // Every dequeued buffer is released, empty ones included, so the codec can reuse it.
        codec.releaseOutputBuffer(outputBufferIndex, false)
        outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 1000)
      }
    } catch (e: Exception) {
      // Errors are only logged. The caller sees nothing beyond missing callbacks.
      Log.e(TAG, "Error during encoding", e)
    }
  }

  /**
   * 发送流结束信号，并 drain 剩余输出。
   * 必须在 stop() 之前调用，否则最后一帧可能丢失。
   */
  fun signalEndOfStream() {
    // The EOS buffer carries the timestamp just after the last submitted sample. If no input
    // buffer is free within 1000 µs, no EOS is queued, and the loop below only collects pending
    // output.
    if (!isEncoding) return
    val codec = mediaCodec ?: return

    try {
      // 先提交 EOS 输入缓冲区
      val inputBufferIndex = codec.dequeueInputBuffer(1000)
      if (inputBufferIndex >= 0) {
        // 只提交 EOS 标志，不写入实际数据
        codec.queueInputBuffer(
          inputBufferIndex, 0, 0,
          (totalInputSamples * 1_000_000L) / sampleRate,
          MediaCodec.BUFFER_FLAG_END_OF_STREAM
        )
      }

      // drain 所有输出直到 EOS（仅在无输出时计入重试次数）
      val bufferInfo = MediaCodec.BufferInfo()
      var attempt = 0
      // attempt counts only empty 1000 µs polls, so the loop stops after 20 of them, roughly 20 ms
      // of waiting. Each buffer the codec does produce keeps the loop going until the EOS flag
      // appears.
      while (attempt < 20) {
        val outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 1000)
        if (outputBufferIndex >= 0) {
          // 写入数据
          val outputBuffer = codec.getOutputBuffer(outputBufferIndex)
          if (outputBuffer != null && bufferInfo.size > 0) {
            val outputData = ByteArray(bufferInfo.size)
            outputBuffer.position(bufferInfo.offset)
            outputBuffer.get(outputData, 0, bufferInfo.size)

            // This is the same write path as encode, but with no callback.
            if (useMuxer && mediaMuxer != null) {
              if (!isMuxerStarted) {
                val newFormat = codec.outputFormat
                if (newFormat != null) {
                  audioTrackIndex = mediaMuxer!!.addTrack(newFormat)
                  mediaMuxer!!.start()
                  isMuxerStarted = true
                }
              }
              if (isMuxerStarted && audioTrackIndex >= 0) {
                val byteBuffer = ByteBuffer.allocateDirect(bufferInfo.size)
                byteBuffer.put(outputData)
                byteBuffer.position(0)
                mediaMuxer!!.writeSampleData(audioTrackIndex, byteBuffer, bufferInfo)
              }
            } else if (outputStream != null && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
              val adtsHeader = createADTSHeader(bufferInfo.size)
              outputStream!!.write(adtsHeader)
              outputStream!!.write(outputData)
            }
          }

          codec.releaseOutputBuffer(outputBufferIndex, false)

          // The flags are read from bufferInfo, which stays valid after the buffer is released.
          if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            break
          }
        } else {
          attempt++
        }
      }
    } catch (e: Exception) {
      Log.w(TAG, "signalEndOfStream error", e)
    }
  }

  /**
   * 编码PCM数据并直接写入文件（如果使用startWithFile启动）
   */
  fun encodeToFile(input: ByteArray) {
    // The empty callback discards the data, but the output still reaches the muxer or ADTS file
    // inside encode.
    encode(input) { _ -> }
  }

  /**
   * 停止编码并释放资源
   */
  fun stop() {
    if (!isEncoding) return

    try {
      // 停止并释放Muxer
      if (isMuxerStarted && mediaMuxer != null) {
        mediaMuxer?.stop()
        isMuxerStarted = false
        audioTrackIndex = -1
      }
      // A muxer that never got output was not started, and is only released.
      mediaMuxer?.release()
      mediaMuxer = null
      
      // 关闭文件流
      outputStream?.close()
      outputStream = null
      
      // 停止并释放编码器
      mediaCodec?.stop()
      mediaCodec?.release()
      mediaCodec = null
      isEncoding = false
    } catch (e: Exception) {
      Log.e(TAG, "Error stopping encoder", e)
    }
  }

  /**
   * 检查是否正在编码
   */
  fun isRunning(): Boolean = isEncoding

  /**
   * 获取支持的编码格式
   */
  fun getSupportedEncoders(): List<String> {
    val encoders = mutableListOf<String>()
    try {
      val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
      for (codecInfo in codecList.codecInfos) {
        if (codecInfo.isEncoder) {
          for (type in codecInfo.supportedTypes) {
            if (type.startsWith("audio/")) {
              encoders.add(type)
            }
          }
        }
      }
    } catch (e: Exception) {
      Log.e(TAG, "获取编码器信息失败", e)
    }
    // distinct removes types listed by more than one encoder.
    return encoders.distinct()
  }

  /**
   * 检查是否支持特定的音频编码格式
   */
  fun isMimeTypeSupported(mimeType: String): Boolean {
    return try {
      // Creates and releases a real encoder just to probe for it. Only IOException maps to false;
      // other exceptions reach the caller.
      MediaCodec.createEncoderByType(mimeType).release()
      true
    } catch (e: IOException) {
      false
    }
  }
}
