// Stands in for the Flutter engine (not served here): one method call on a channel.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)
