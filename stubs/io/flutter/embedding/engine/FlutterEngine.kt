// Stands in for the Flutter engine, which no registry here serves: only what this project calls.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/** The engine that runs the app's Dart code and hosts its plugins. */
class FlutterEngine {
    /**
     * Unlike this one, Flutter's engine needs a Context.
     */
    val dartExecutor = DartExecutor()
}
