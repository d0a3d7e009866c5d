/*
 * Draws each video frame as a full-screen quad through a program whose fragment shader comes from
 * the base class's effect. onSurfaceCreated must run first, since it links the program and creates
 * the external texture that onDrawFrame binds on every frame. The quad's positions and texture
 * coordinates share one interleaved buffer, and attribute points into it at two offsets.
 */
package com.example.fz_video_player_plugin.custom

import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.shuyu.gsyvideoplayer.render.glrender.GSYVideoGLViewBaseRender
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/** 用特效的着色器绘制每一帧视频 */
class GSYVideoGLViewCustomRender : GSYVideoGLViewBaseRender() {
    /**
     * GL handles that stay 0 until onSurfaceCreated runs; a new surface replaces both.
     */
    private var program = 0
    private var textureId = 0

    // 整屏的两个三角形: x, y, u, v
    private val quad = ByteBuffer.allocateDirect(QUAD.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD)

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
        // The effect is asked for its shader only here, so CustomGaussianBlurEffect's texel step
        // uses the view size at surface creation, and later resizes keep that step.
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, effect.getShader(glView)))
        GLES20.glLinkProgram(program)
        textureId = createSurfaceTexture()
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        updateTexture()
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        // The vertex shader multiplies every texture coordinate by uSTMatrix, so textureMatrix is
        // uploaded again on each frame.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false, textureMatrix, 0)
        attribute("aPosition", 0)
        attribute("aTextureCoord", 2)
        // Four vertices in strip order, (-1,-1), (1,-1), (-1,1) and (1,1), form two triangles that
        // cover the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    private fun attribute(name: String, offset: Int) {
        val location = GLES20.glGetAttribLocation(program, name)
        quad.position(offset)
        // A stride of 16 bytes is one vertex of four floats. The buffer position, 0 for x,y or 2
        // for u,v, selects the pair this attribute reads, so each call must set it before
        // pointing.
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(location)
    }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        return shader
    }

    companion object {
        /**
         * Each row is x, y, u, v; texture v runs from 0 at the bottom to 1 at the top before
         * uSTMatrix transforms it.
         */
        private val QUAD = floatArrayOf(-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f)
        private val VERTEX_SHADER = """
            attribute vec4 aPosition;
            attribute vec4 aTextureCoord;
            uniform mat4 uSTMatrix;
            varying vec2 vTextureCoord;
            void main() {
                gl_Position = aPosition;
                vTextureCoord = (uSTMatrix * aTextureCoord).xy;
            }
        """.trimIndent()
    }
}
