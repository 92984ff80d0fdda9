// Stand-in for the Flutter engine's FlutterActivity: a plain Activity whose onCreate makes a
// FlutterEngine and hands it to configureFlutterEngine. It shows no Flutter view.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle

import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
  var flutterEngine: FlutterEngine? = null
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    configureFlutterEngine(FlutterEngine().also { flutterEngine = it })
  }

  /**
   * Empty here, whereas Flutter's version registers the generated plugins.
   */
  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
