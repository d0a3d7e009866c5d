// Replacement for GSYVideoPlayer (not served here): a GL renderer's base. It makes the texture the
// decoder draws into and latches each new frame; a subclass draws it.
package com.shuyu.gsyvideoplayer.render.glrender

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.view.Surface
import com.shuyu.gsyvideoplayer.render.view.GSYVideoGLView
import java.util.function.Consumer

abstract class GSYVideoGLViewBaseRender : GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    protected lateinit var glView: GLSurfaceView
    protected lateinit var effect: GSYVideoGLView.ShaderInterface

    protected val textureMatrix = FloatArray(16)
    private lateinit var onSurface: Consumer<Surface>
    private lateinit var surfaceTexture: SurfaceTexture
    private var frameAvailable = false

    fun init(glView: GLSurfaceView, effect: GSYVideoGLView.ShaderInterface, onSurface: Consumer<Surface>) {
        this.glView = glView
        this.effect = effect
        this.onSurface = onSurface
    }

    /** On the GL thread: makes the texture and hands its surface to the player. */
    protected fun createSurfaceTexture(): Int {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0])
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        surfaceTexture = SurfaceTexture(textures[0])
        surfaceTexture.setOnFrameAvailableListener(this)
        val surface = Surface(surfaceTexture)
        glView.post { onSurface.accept(surface) }
        return textures[0]
    }

    @Synchronized
    override fun onFrameAvailable(texture: SurfaceTexture) {
        frameAvailable = true
        glView.requestRender()
    }

    /** First in onDrawFrame: latches the newest frame. */
    @Synchronized
    protected fun updateTexture() {
        if (!frameAvailable) return
        surfaceTexture.updateTexImage()
        surfaceTexture.getTransformMatrix(textureMatrix)
        frameAvailable = false
    }
}
