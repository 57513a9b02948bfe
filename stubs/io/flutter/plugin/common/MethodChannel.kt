// Stands in for the Flutter engine, which no registry here serves: only what this project calls.
package io.flutter.plugin.common

/** A named channel on a messenger, through which Dart's calls reach a handler. */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The reply to one call. */
    interface Result {
        fun success(result: Any?)
        /**
         * Flutter's Result also has error().
         */
        fun notImplemented()
    }
}
