// Stands in for the Flutter engine, which no registry here serves: only what this project calls.
package io.flutter.plugin.common

/** Keeps the handler of each channel name; a null handler takes it off. */
interface BinaryMessenger {
    /**
     * Flutter's takes a BinaryMessageHandler.
     */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}
