/*
 * Exposes media and notification helpers to React Native JavaScript, and each method settles the
 * Promise it is given. The methods ask the media scanner to index a file, read duration, title and
 * MIME type from a media file, report whether the app's notifications are enabled, and open the
 * app's notification settings screen. Metadata reads go through createMediaRetriever, which
 * accepts several path forms. Failures in scanFile and getMetaData are turned into error codes by
 * handleException.
 */
package com.jalrodor

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File
import java.io.FileNotFoundException

class MediaModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val TAG = "MediaModule"
    const val MODULE_NAME = "MediaModule"

    // 错误代码常量
    private const val ERROR_INVALID_FILE = "ERROR_INVALID_FILE"
    private const val ERROR_PERMISSION_DENIED = "ERROR_PERMISSION_DENIED"
    private const val ERROR_UNSUPPORTED_FORMAT = "ERROR_UNSUPPORTED_FORMAT"
    private const val ERROR_PROCESS_FAILED = "ERROR_PROCESS_FAILED"
    private const val ERROR_NOTIFICATION_SETTINGS = "ERROR_NOTIFICATION_SETTINGS"

  }

  /**
   * JavaScript looks the module up under this name.
   */
  override fun getName(): String {
      return MODULE_NAME
  }

  @ReactMethod
  fun scanFile(path: String?, mimeType: String?, promise: Promise) {
      try {
          var filePath = path
          // After this check, the compiler treats filePath as non-null for the rest of the method.
          if (filePath.isNullOrEmpty()) {
              promise.reject(ERROR_INVALID_FILE, "文件路径不能为空")
              return
          }
          
          // 处理file://前缀
          if (filePath.startsWith("file://")) {
              filePath = filePath.substring(7)
          }

          // The promise is resolved later, inside the scanner's completion callback, rather than
          // in this method. The MIME type defaults to "audio/mp4", and a null uri is passed
          // through as a null string.
          MediaScannerConnection.scanFile(
              reactApplicationContext,
              arrayOf(filePath),
              arrayOf(mimeType ?: "audio/mp4")
          ) { p, uri ->
              val result = Arguments.createMap().apply {
                  putString("path", p)
                  putString("uri", uri?.toString())
                  putString("mime", mimeType ?: "audio/mp4")
              }
              promise.resolve(result)
          }
      } catch (e: Exception) {
          handleException(e, promise)
      }
  }

  @ReactMethod
  fun getMetaData(path: String, promise: Promise) {
      if (TextUtils.isEmpty(path)) {
          promise.reject(ERROR_INVALID_FILE, "文件路径不能为空")
          return
      }

      try {
          val retriever = createMediaRetriever(path)
          try {
              val result = Arguments.createMap()
              
              // Each value is a string, or null when the file lacks it. The duration is in
              // milliseconds.
              val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
              val title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
              val mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) 
              result.apply { 
                  putString("path", path)
                  putString("duration", duration)
                  putString("title", title)
                  putString("mimetype", mime)
              }
              
              promise.resolve(result)
          } finally {
              // The finally block releases the retriever whether extraction succeeded or threw.
              retriever.release()
          }
      } catch (e: Exception) {
          handleException(e, promise)
      }
  }

  private fun createMediaRetriever(path: String): MediaMetadataRetriever {
      return MediaMetadataRetriever().apply {
          try {
              // Paths are tried in order: content URIs, file URIs, absolute paths, then names
              // relative to the app's files directory.
              when {
                  path.startsWith("content://") -> {
                      setDataSource(reactApplicationContext, Uri.parse(path))
                  }
                  path.startsWith("file://") -> {
                      val filePath = path.substring(7)
                      setDataSource(filePath)
                  }
                  path.startsWith("/") -> {
                      val file = File(path)
                      if (!file.exists()) {
                          throw FileNotFoundException("文件不存在: $path")
                      }
                      setDataSource(path)
                  }
                  else -> {
                      // Example: "clip.m4a" resolves to clip.m4a inside filesDir.
                      val file = File(reactApplicationContext.filesDir, path)
                      if (!file.exists()) {
                          throw FileNotFoundException("文件不存在: $path")
                      }
                      setDataSource(file.absolutePath)
                  }
              }
          } catch (e: Exception) {
              // The caller never receives the retriever when setDataSource fails, so it is
              // released here before rethrowing.
              release()
              throw e
          }
      }
  }

  /**
   * 检查通知权限状态
   * @param promise 返回权限状态
   */
  @ReactMethod
  fun areNotificationsEnabled(promise: Promise) {
      try {
          val notificationManager = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
          val areEnabled = notificationManager.areNotificationsEnabled()
          
          val result = Arguments.createMap().apply {
              putBoolean("enabled", areEnabled)
          }
          
          promise.resolve(result)
      } catch (e: Exception) {
          Log.e(TAG, "检查通知权限失败", e)
          promise.reject(ERROR_NOTIFICATION_SETTINGS, "检查通知权限失败: ${e.message}")
      }
  }

  /**
   * 打开系统通知设置页面
   * @param promise 返回操作结果
   */
  @ReactMethod
  fun openNotificationSettings(promise: Promise) {
      try {
          val intent = Intent().apply {
              action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
              putExtra(Settings.EXTRA_APP_PACKAGE, reactApplicationContext.packageName)
              // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
              // application context rather than from an activity.
              addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          }
          
          reactApplicationContext.startActivity(intent)
          // Resolving true only means the intent was handed off. It says nothing about what the
          // user does on that screen.
          promise.resolve(true)
      } catch (e: Exception) {
          Log.e(TAG, "打开通知设置失败", e)
          promise.reject(ERROR_NOTIFICATION_SETTINGS, "打开通知设置失败: ${e.message}")
      }
  }

  private fun handleException(e: Exception, promise: Promise) {
      Log.e(TAG, "MediaModule 错误", e)
      // Order matters here. SecurityException and IllegalArgumentException are subclasses of
      // RuntimeException, so they must be matched before the RuntimeException branch.
      when (e) {
          is FileNotFoundException -> {
              promise.reject(ERROR_INVALID_FILE, "文件不存在: ${e.message}")
          }
          is SecurityException -> {
              promise.reject(ERROR_PERMISSION_DENIED, "权限被拒绝: ${e.message}")
          }
          is IllegalArgumentException -> {
              promise.reject(ERROR_INVALID_FILE, "无效的文件: ${e.message}")
          }
          is RuntimeException -> {
              // The format case is recognized only by the text of the exception message.
              if (e.message?.contains("setDataSource failed") == true) {
                  promise.reject(ERROR_UNSUPPORTED_FORMAT, "不支持的媒体格式: ${e.message}")
              } else {
                  promise.reject(ERROR_PROCESS_FAILED, "运行时错误: ${e.message}")
              }
          }
          else -> {
              promise.reject(ERROR_PROCESS_FAILED, "处理媒体文件失败: ${e.message}")
          }
      }
  }

}
