// Stand-in for the Flutter engine's MethodCall: a method's name and its arguments, a map or a value.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
  /**
   * A list or number gives null here, whereas Flutter throws.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
