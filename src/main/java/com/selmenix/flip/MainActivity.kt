/*
 * Registers two channels on the engine: an event channel handled by FilmstripStreamHandler, and a
 * method channel whose start, stop and status calls drive LivePartyForegroundService. The method
 * channel is also kept in the companion, so a notification action can later call endLive on the
 * Dart side outside any method call.
 */
package com.selmenix.flip

import android.content.Context

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * The app's start: joins the filmstrip stream and the live party service to Dart.
 */
class MainActivity : FlutterActivity() {

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    val messenger = flutterEngine.dartExecutor.binaryMessenger
    EventChannel(messenger, FILMSTRIP_CHANNEL).setStreamHandler(FilmstripStreamHandler())
    liveParty = MethodChannel(messenger, LIVE_PARTY_CHANNEL).apply {
      setMethodCallHandler { call, result ->
        when (call.method) {
          "start" -> {
            // Dart must send mode, title and body, because !! throws when any of them is missing.
            // showEnd is true only when Dart sends exactly true, so a missing or null value is
            // passed as false.
            LivePartyForegroundService.start(
              this@MainActivity,
              call.argument<String>("mode")!!,
              call.argument<String>("title")!!,
              call.argument<String>("body")!!,
              call.argument<Boolean>("showEnd") == true,
            )
            result.success(null)
          }
          "stop" -> {
            LivePartyForegroundService.stop(this@MainActivity)
            result.success(null)
          }
          "status" -> result.success(
            mapOf(
              "running" to LivePartyForegroundService.isRunning,
              "mode" to LivePartyForegroundService.currentMode,
            )
          )
          else -> result.notImplemented()
        }
      }
    }
  }

  companion object {
    const val FILMSTRIP_CHANNEL = "com.selmenix.flip/filmstrip"
    const val LIVE_PARTY_CHANNEL = "com.selmenix.flip/live_party"

    /**
     * The live party channel of the latest engine, so the notification can reach Dart.
     */
    private var liveParty: MethodChannel? = null

    /**
     * Called on the main thread when "End live" is pressed, so the Dart side ends the live.
     */
    @Suppress("UNUSED_PARAMETER")
    fun notifyEndLiveFromNotification(context: Context) {
      // Until an engine has been configured, liveParty is null and this does nothing.
      liveParty?.invokeMethod("endLive", null)
    }
  }
}
