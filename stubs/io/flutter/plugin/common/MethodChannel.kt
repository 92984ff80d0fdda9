// Stand-in for the Flutter engine's MethodChannel: the handler is kept on the messenger by name, and
// each call towards Dart is recorded there.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }

  fun setMethodCallHandler(handler: MethodCallHandler?) {
    messenger.methodCallHandlers[name] = handler
  }

  fun invokeMethod(method: String, arguments: Any?) {
    messenger.invokedOnDart.add(name to MethodCall(method, arguments))
  }
}
