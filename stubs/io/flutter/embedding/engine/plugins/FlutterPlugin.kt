// Stands in for the Flutter engine, which no registry here serves: only what this project calls.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine

/** A plugin that the engine attaches and detaches. */
interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Flutter's binding also takes a messenger and registries.
     */
    class FlutterPluginBinding(val applicationContext: Context, val flutterEngine: FlutterEngine)
}
