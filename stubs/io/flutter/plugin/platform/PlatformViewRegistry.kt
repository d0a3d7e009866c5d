// Stands in for the Flutter engine (not served here): holds the factories that plugins register.
package io.flutter.plugin.platform

import android.content.Context

class PlatformViewRegistry {
    private val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null

    /** What the engine does when Dart shows a view of this type. */
    fun createView(viewTypeId: String, context: Context, viewId: Int, args: Any?): PlatformView =
        factories.getValue(viewTypeId).create(context, viewId, args)
}
