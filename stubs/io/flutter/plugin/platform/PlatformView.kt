// Stands in for the Flutter engine (not served here): a native view shown inside Flutter.
package io.flutter.plugin.platform

import android.view.View

interface PlatformView {
    fun getView(): View

    fun dispose()
}
