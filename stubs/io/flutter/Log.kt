// Stands in for the Flutter engine (not served here): its Log writes to Android's log.
package io.flutter

object Log {
    @JvmStatic
    fun i(tag: String, message: String) {
        android.util.Log.i(tag, message)
    }
}
