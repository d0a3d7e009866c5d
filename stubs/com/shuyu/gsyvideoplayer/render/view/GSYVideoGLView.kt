// Replacement for GSYVideoPlayer (not served here): the GL view a player shows its frames in when the
// render type is GLSURFACE; its renderer draws them with the effect's shader. It keeps the render mode
// it is given and, as a plain stand-in, always fills its place.
package com.shuyu.gsyvideoplayer.render.view

import android.content.Context
import android.opengl.GLSurfaceView
import android.view.Surface
import com.shuyu.gsyvideoplayer.render.glrender.GSYVideoGLViewBaseRender
import java.util.function.Consumer

class GSYVideoGLView(
    context: Context,
    renderer: GSYVideoGLViewBaseRender,
    effect: ShaderInterface,
    val mode: Int,
    onSurface: Consumer<Surface>
) : GLSurfaceView(context) {
    /** A fragment shader that samples the frame as samplerExternalOES sTexture at vTextureCoord. */
    interface ShaderInterface {
        fun getShader(glSurfaceView: GLSurfaceView): String
    }

    init {
        setEGLContextClientVersion(2)
        renderer.init(this, effect, onSurface)
        setRenderer(renderer)
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    companion object {
        const val MODE_LAYOUT_SIZE = 0
        const val MODE_RENDER_SIZE = 1
    }
}
