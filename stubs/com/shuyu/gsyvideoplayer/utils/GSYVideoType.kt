// Replacement for GSYVideoPlayer (not served here): the render type that players made after it use.
package com.shuyu.gsyvideoplayer.utils

object GSYVideoType {
    const val TEXTURE = 0
    const val GLSURFACE = 2

    private var type = TEXTURE

    @JvmStatic
    fun getRenderType() = type

    @JvmStatic
    fun setRenderType(renderType: Int) {
        type = renderType
    }
}
