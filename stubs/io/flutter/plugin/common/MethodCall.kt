// Stands in for the Flutter engine, which no registry here serves: only what this project calls.
package io.flutter.plugin.common

/** A call from Dart: the method's name and its arguments. */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)
