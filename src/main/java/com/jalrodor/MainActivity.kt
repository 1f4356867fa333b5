/*
 * Hosts the React Native UI and turns incoming intents into events for JavaScript. Both onCreate
 * and onNewIntent pass the intent to handleSharedIntent. For shared audio or video, that method
 * hands the stream URI to sendMediaEventToReact. The stream counts as media when its declared type
 * says so or when createMediaRetriever reads audio or video metadata from it.
 * sendMediaEventToReact waits 500 ms, then emits MediaSharedEvent through the current React
 * context or, if none exists yet, through a one-shot listener. Permission results are passed on to
 * both React Native's listeners and the PermissionHelper native module.
 */
package com.jalrodor

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.zoontek.rnbootsplash.RNBootSplash

import java.io.File
import java.io.FileNotFoundException

class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "JalroDor"

  override fun onCreate(savedInstanceState: Bundle?) {
    // The boot splash is set up before super.onCreate so that it is in place before the React root
    // view is created.
    RNBootSplash.init(this, R.style.BootTheme)
    // The saved Bundle is not passed on, so the activity starts without restored instance state.
    super.onCreate(null)
    handleSharedIntent(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // This replaces the stored intent, so later calls to getIntent see the newest share rather
    // than the one that launched the activity.
    setIntent(intent)
    handleSharedIntent(intent)
  }

  private fun handleSharedIntent(intent: Intent?) {
    // Deep links are only logged, and the early return keeps them out of the share handling below.
    if (intent?.action == Intent.ACTION_VIEW) {
      intent.data?.toString()?.let {
        Log.d("MainActivity", "Received deep link: $it")
      }
      return
    }
    if (intent?.action == Intent.ACTION_SEND) {
      val type = intent.type
      if ("text/plain" == type) {
        intent.getStringExtra(Intent.EXTRA_TEXT)?.let {
          // 处理分享的文本
          Log.d("MainActivity", "Received text: ")
        }
      } else {
        // From API 33 the typed overload is used, and older releases fall back to the untyped
        // call.
        val extraStream = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
          intent.getParcelableExtra(Intent.EXTRA_STREAM)
        }
        if (type?.startsWith("audio") == true || type?.startsWith("video") == true) {
          Log.d("handleInput:::::::::::", extraStream?.toString() ?: "URI is null")
          if (extraStream != null) {
            sendMediaEventToReact(extraStream.toString())
          }
        }else{
          // For any other declared type, the stream's own metadata decides whether it is really
          // audio or video. A stream that is missing or is not media is only logged.
          var retriever: MediaMetadataRetriever? = null
          try {
            // If the stream is null, its text is "null". That text takes the relative-path branch,
            // fails the existence check and ends in the catch below.
            retriever = createMediaRetriever(extraStream.toString())
            val durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            val title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
            val mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
            // The MIME type read from the file itself decides the outcome, e.g. a share declared
            // application/octet-stream whose metadata reports video/mp4 is still forwarded.
            if((mimeType?.startsWith("audio")==true || mimeType?.startsWith("video")==true) && extraStream != null){
                Log.d("handleInput:::::::::::", extraStream?.toString() ?: "URI is null")
              sendMediaEventToReact(extraStream.toString())
            }

            Log.d("handleInput:::::::::::", "duration=$durationString, title=$title, mimetype=$mimeType")
          } catch (e: Exception) {
            Log.w("MainActivity", "Shared stream is not readable media: $extraStream", e)
          } finally {
            // The retriever is released on every path here, because createMediaRetriever hands
            // ownership to its caller on success.
            retriever?.release()
          }
        }
      }
    }
  }

  private fun sendMediaEventToReact(uri: String) {
      // 延迟发送
      Handler(Looper.getMainLooper()).postDelayed({
          try {
              // The lookup runs on the main thread 500 ms after the share arrives, which gives a
              // cold-started app time to build its context.
              val reactContext = reactInstanceManager.currentReactContext
              if (reactContext != null) {
                  reactContext
                      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                      .emit("MediaSharedEvent", uri)
              } else {
                  // The event goes out once the context is ready.
                  Log.w("MainActivity", "React Context not ready")
                  reactInstanceManager.addReactInstanceEventListener(object : ReactInstanceEventListener {
                      override fun onReactContextInitialized(context: ReactContext) {
                          // The listener removes itself before emitting, so each share is
                          // delivered at most once even if the context is initialized again.
                          reactInstanceManager.removeReactInstanceEventListener(this)
                          context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                              .emit("MediaSharedEvent", uri)
                      }
                  })
              }
          } catch (e: Exception) {
              Log.e("MainActivity", "Error sending event to React", e)
          }
      }, 500) // 延迟 500ms，等待 React Context 初始化
  
  }
  fun createMediaRetriever(path: String): MediaMetadataRetriever {
    val retriever = MediaMetadataRetriever()

    try {
        when {
            // 处理各种路径格式
            path.startsWith("content://") -> {
                // Content URI - 使用 Context 加载
                retriever.setDataSource(this, Uri.parse(path))
            }
            
            path.startsWith("file://") -> {
                // File URI - 去掉 "file://" 前缀
                val filePath = path.removePrefix("file://")
                retriever.setDataSource(filePath)
            }
            
            path.startsWith("/") -> {
                // 绝对路径
                val file = File(path)
                if (!file.exists()) {
                    throw FileNotFoundException("文件不存在: $path")
                }
                retriever.setDataSource(path)
            }
            
            else -> {
                // 相对路径（相对于 app 内部存储）
                val file = File(this.filesDir, path)
                if (!file.exists()) {
                    throw FileNotFoundException("文件不存在: $path")
                }
                retriever.setDataSource(file.absolutePath)
            }
        }
        return retriever
    } catch (e: Exception) {
        // 释放资源
        retriever.release()
        throw e  // 重新抛出异常，让调用者知道发生了错误
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray,
  ) {
    // Calling super keeps results flowing to React Native's permission listeners. The results
    // are also handed to the current React context's PermissionHelper, which settles its request.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    Log.d("MainActivity", "权限请求结果: requestCode=$requestCode, permissions=${permissions.joinToString()}, grantResults=${grantResults.joinToString()}")
    // If no React context exists or the module is not registered, the safe calls skip the
    // forwarding.
    reactInstanceManager.currentReactContext?.getNativeModule(PermissionHelper::class.java)
      ?.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    // The Fabric renderer is enabled only when the new-architecture entry point reports it.
    return DefaultReactActivityDelegate(
        this,
        mainComponentName,
        DefaultNewArchitectureEntryPoint.fabricEnabled
    )
  }

}
