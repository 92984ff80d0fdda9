// Stand-in for the Flutter engine's EventChannel: the handler is kept on the messenger by name.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
  interface StreamHandler {
    fun onListen(arguments: Any?, events: EventSink?)
    fun onCancel(arguments: Any?)
  }

  interface EventSink {
    fun success(event: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun endOfStream()
  }

  /**
   * Unlike Flutter, nothing here calls onListen when Dart listens.
   */
  fun setStreamHandler(handler: StreamHandler?) {
    messenger.streamHandlers[name] = handler
  }
}
