// Stands in for the Flutter engine (not served here): it joins the platform's channels to the Dart
// side in-process, passing each call and its arguments as they are, with no codec between.
package io.flutter.plugin.common

class BinaryMessenger(private val dart: DartListener) {
    /** The Dart side: it hears each invokeMethod and may answer through reply. */
    fun interface DartListener {
        fun onInvoke(channel: String, call: MethodCall, reply: MethodChannel.Result?)
    }

    private val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        handlers[channel] = handler
    }

    internal fun send(channel: String, call: MethodCall, reply: MethodChannel.Result?) = dart.onInvoke(channel, call, reply)

    /** Dart calls a method; as in the engine, a handler's exception answers as an error. */
    fun invokeFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, null)
        }
    }
}
