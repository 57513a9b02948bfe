// Stands in for the Flutter engine, which no registry here serves: only what this project calls,
// and the host's side that delivers the app's calls.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Delivers each call to the handler registered under its channel's name. */
class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Sends a call on a channel as Dart does; with no handler there, it is not implemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // Calls the handler directly, unlike Flutter, which passes encoded bytes between Dart and
        // the host.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
