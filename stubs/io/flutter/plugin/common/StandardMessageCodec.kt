// Stands in for the Flutter engine (not served here): in-process, creation arguments pass as they are.
package io.flutter.plugin.common

class StandardMessageCodec {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}
