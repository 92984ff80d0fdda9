/*
 * Dart plays the Dart side for all the tests. It launches MainActivity, takes the handlers the
 * activity left on the messenger, and serves as both event sink and method result, keeping
 * filmstrip events as short strings apart from method answers.
 */
package com.selmenix.flip

import android.os.Looper

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side through the Flutter stand-in's messenger of a launched MainActivity. */
class Dart : EventChannel.EventSink, MethodChannel.Result {
  val messenger =
    Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor.binaryMessenger
  val filmstrip = messenger.streamHandlers[MainActivity.FILMSTRIP_CHANNEL]!!
  /** Filmstrip events in short, such as "frame 2", and the error codes of either channel. */
  val events = mutableListOf<String>()
  /** The last answer on the live party channel. */
  var answer: Any? = null

  override fun success(event: Any?) {
    val e = event as? Map<*, *>
    // JPEG data starts with FF D8, so byte 1 must be D8.
    if (e?.get("type") == "frame") assertEquals(0xD8.toByte(), (e["bytes"] as ByteArray)[1]) // JPEG
    // A map with a type becomes a short string such as "meta 3000", "frame 2" or "done". Anything
    // else, null included, is a method answer.
    if (e?.get("type") != null) events.add(listOfNotNull(e["type"], e["durationMs"], e["index"]).joinToString(" "))
    else answer = event
  }
  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events.add(errorCode) }
  override fun endOfStream() { events.add("end") }
  override fun notImplemented() { answer = "notImplemented" }

  /** Listens on the filmstrip channel and answers what has reached Dart once the worker is done. */
  fun listen(args: Any?): List<String> {
    filmstrip.onListen(args, this)
    return settle()
  }

  /**
   * Waits for every thread named flip-filmstrip that is still alive; threads that have already
   * ended are not listed.
   */
  fun joinWorker() = Thread.getAllStackTraces().keys.filter { it.name == "flip-filmstrip" }.forEach { it.join() }

  /** Runs what the worker posted to the main thread and answers all that has reached Dart. */
  fun settle(): List<String> {
    joinWorker()
    // Events posted by the worker run only when the main looper is idled.
    shadowOf(Looper.getMainLooper()).idle()
    return events
  }

  fun call(method: String, args: Any? = null): Any? {
    // This sentinel exposes a handler that never answered, instead of returning the previous
    // call's answer.
    answer = "no answer"
    messenger.methodCallHandlers[MainActivity.LIVE_PARTY_CHANNEL]!!.onMethodCall(MethodCall(method, args), this)
    return answer
  }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun appStartsAndBothChannelsAnswer() {
    val dart = Dart()
    // An empty argument map is expected to fail with bad_args.
    assertEquals(listOf("bad_args"), dart.listen(emptyMap<String, Any>()))
    assertTrue(dart.call("status") is Map<*, *>)
    assertEquals("notImplemented", dart.call("dance"))
  }
}
