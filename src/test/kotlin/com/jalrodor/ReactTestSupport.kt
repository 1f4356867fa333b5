package com.jalrodor

import android.app.Activity
import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.MessageQueueThread
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.mockito.kotlin.any
import org.mockito.kotlin.anyOrNull
import org.mockito.kotlin.doAnswer
import org.mockito.kotlin.doReturn
import org.mockito.kotlin.mock
import org.mockito.kotlin.whenever
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The JavaScript side's part: React Native's native maps need reactnativejni, which can't load on
 * the JVM, so Arguments answers with React Native's Java-only maps (on every thread).
 */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
    @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
  }
}

/** A promise as JavaScript holds it: settled once, waited for with await. */
class TestPromise : Promise {
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null
  @Volatile var settled = 0
  private val latch = CountDownLatch(1)

  val resolved get() = settled > 0 && code == null && message == null
  val map get() = value as ReadableMap

  /** Waits for the promise, running the main looper meanwhile. */
  fun await(seconds: Long = 10): TestPromise {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!latch.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
      ShadowLooper.shadowMainLooper().idleFor(java.time.Duration.ofMillis(10))
    }
    check(settled > 0) { "promise not settled" }
    return this
  }

  /** Like the bridge (Arguments.fromJavaArgs), refuses a value JavaScript can't receive. */
  override fun resolve(value: Any?) {
    if (value != null && value !is Boolean && value !is Int && value !is Double && value !is Float &&
      value !is String && value !is ReadableMap && value !is ReadableArray) {
      throw RuntimeException("Cannot convert argument of type ${value.javaClass}")
    }
    this.value = value; settle()
  }
  override fun reject(code: String, message: String?) = rec(code, message)
  override fun reject(code: String, throwable: Throwable?) = rec(code, throwable?.message)
  override fun reject(code: String, message: String?, throwable: Throwable?) = rec(code, message)
  override fun reject(throwable: Throwable) = rec("EUNSPECIFIED", throwable.message ?: throwable.toString())
  override fun reject(throwable: Throwable, userInfo: WritableMap) = rec("EUNSPECIFIED", throwable.message)
  override fun reject(code: String, userInfo: WritableMap) = rec(code, null)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = rec(code, throwable?.message)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = rec(code, message)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
    rec(code ?: "EUNSPECIFIED", message)
  @Deprecated("deprecated in React Native")
  override fun reject(message: String) = rec("EUNSPECIFIED", message)

  private fun rec(code: String, message: String?) { this.code = code; this.message = message ?: ""; settle() }
  private fun settle() { settled++; latch.countDown() }
}

/** Calls a @ReactMethod as JavaScript does and waits for its promise. */
fun call(block: (TestPromise) -> Unit) = TestPromise().also(block).await()

/**
 * A React context as the running app has one: BridgeReactContext on a CatalystInstance whose
 * JavaScript side is a recording RCTDeviceEventEmitter, and the app's own packages' modules.
 */
class ReactHarness(val app: Application = RuntimeEnvironment.getApplication()) {
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()
  val emitter = mock<RCTDeviceEventEmitter> {
    on { emit(any(), anyOrNull()) } doAnswer { events += it.getArgument<String>(0) to it.getArgument<Any?>(1); Unit }
  }
  val context = BridgeReactContext(app)
  private val registered = mutableMapOf<Class<*>, NativeModule>()
  /** The queues run their work at once, on the calling thread. */
  private val queue = mock<MessageQueueThread> {
    on { runOnQueue(any()) } doAnswer { it.getArgument<Runnable>(0).run(); true }
  }
  private val queues = mock<ReactQueueConfiguration> {
    on { uiQueueThread } doReturn queue
    on { nativeModulesQueueThread } doReturn queue
    on { jsQueueThread } doReturn queue
  }
  private val catalyst = mock<CatalystInstance> {
    on { reactQueueConfiguration } doReturn queues
    on { getJSModule(RCTDeviceEventEmitter::class.java) } doReturn emitter
    on { getNativeModule(any<Class<NativeModule>>()) } doAnswer { registered[it.getArgument(0)] }
  }

  init { context.initializeWithInstance(catalyst) }

  /** Every module of RNModulePackage and AudioManagerPackage, by JavaScript name. */
  val modules: Map<String, NativeModule> by lazy {
    (RNModulePackage().createNativeModules(context) + AudioManagerPackage().createNativeModules(context))
      .onEach { registered[it.javaClass] = it }
      .associateBy { it.name }
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(name: String): T = modules.getValue(name) as T

  fun resume(activity: Activity) = context.onHostResume(activity)

  fun named(event: String) = events.filter { it.first == event }.map { it.second }

  /** Waits until the event has arrived count times, running the main looper meanwhile. */
  fun awaitEvent(event: String, count: Int = 1, seconds: Long = 10): List<Any?> {
    val end = System.currentTimeMillis() + seconds * 1000
    while (named(event).size < count && System.currentTimeMillis() < end) {
      ShadowLooper.shadowMainLooper().idleFor(java.time.Duration.ofMillis(10))
      Thread.sleep(5)
    }
    return named(event).also { check(it.size >= count) { "event $event: ${it.size} of $count; got ${events.map { e -> e.first }}" } }
  }
}

/** An Application that, like MainApplication, is a ReactApplication, whose current context is the harness's. */
class ReactTestApplication : Application(), ReactApplication {
  var currentContext: BridgeReactContext? = null
  private val instanceManager = mock<ReactInstanceManager> { on { currentReactContext } doAnswer { currentContext } }
  private val host = mock<ReactNativeHost>()
  override val reactNativeHost: ReactNativeHost get() = host

  override fun onCreate() {
    super.onCreate()
    whenever(host.reactInstanceManager) doReturn instanceManager
  }
}

fun map(vararg pairs: Pair<String, Any?>): JavaOnlyMap = JavaOnlyMap.of(*pairs.flatMap { listOf(it.first, it.second) }.toTypedArray())

/** The device's microphone: a sine wave, delivered about as fast as a real one would. */
fun sineMicrophone() = object : org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource {
  private var t = 0
  private fun next() = (8000 * kotlin.math.sin(t++ / 10.0)).toInt()

  override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
    for (i in 0 until size) a[off + i] = next().toShort()
    Thread.sleep(2)
    return size
  }

  override fun readInByteArray(a: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
    for (i in 0 until size / 2) next().let { a[off + 2 * i] = it.toByte(); a[off + 2 * i + 1] = (it shr 8).toByte() }
    Thread.sleep(2)
    return size / 2 * 2
  }
}

/**
 * The host's part before an activity of React Native starts on the JVM: native libraries are not
 * mapped (SoLoader in test mode), React Native's feature flags come from its JVM accessor, and
 * react-native-update has already cleared old bundles for this app version (that step needs its
 * Android-only native library). Undo with SoLoader.deinitForTest().
 */
fun reactNativeHostSetUp(app: Application) {
  com.facebook.soloader.SoLoader.setInTestMode()
  com.facebook.soloader.SoLoader.init(app, null as com.facebook.soloader.ExternalSoMapping?)
  com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests.setUp()
  app.getSharedPreferences("update", 0).edit().putString("packageVersion", "1.0").commit()
}
