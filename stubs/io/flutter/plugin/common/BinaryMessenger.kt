// Stand-in for the Flutter engine's BinaryMessenger, which no registry here serves: no codec and no
// engine. It keeps each channel's handler by the channel's name and records what is invoked towards
// Dart, so a caller can play the Dart side.
package io.flutter.plugin.common

class BinaryMessenger {
  val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler?>()
  val methodCallHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()

  /** Each call invoked towards Dart, with its channel's name. */
  val invokedOnDart = mutableListOf<Pair<String, MethodCall>>()
}
