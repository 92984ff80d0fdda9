// Stand-in for the Flutter engine: no engine runs, it only holds the DartExecutor and its messenger.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
  val dartExecutor = DartExecutor()
}
