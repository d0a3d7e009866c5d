// Replacement for GSYVideoPlayer (not served here): the GL view a player shows its frames in when the
// render type is GLSURFACE; its renderer draws them with the effect's shader.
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

    private var videoWidth = 0
    private var videoHeight = 0

    init {
        setEGLContextClientVersion(2)
        renderer.init(this, effect, onSurface)
        setRenderer(renderer)
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    fun setVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (mode != MODE_RENDER_SIZE || videoWidth == 0 || videoHeight == 0) return
        var width = measuredWidth
        var height = measuredHeight
        if (width * videoHeight > height * videoWidth) width = height * videoWidth / videoHeight
        else height = width * videoHeight / videoWidth
        setMeasuredDimension(width, height)
    }

    companion object {
        /** The view fills its place. */
        const val MODE_LAYOUT_SIZE = 0

        /** The view keeps the video's aspect ratio inside its place. */
        const val MODE_RENDER_SIZE = 1
    }
}
