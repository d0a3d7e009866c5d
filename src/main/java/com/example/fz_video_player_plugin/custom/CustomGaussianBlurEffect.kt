/*
 * Generates the GLSL source of a square-kernel Gaussian blur over the external video texture, with
 * its sizes fixed as constants at the moment the shader is requested.
 */
package com.example.fz_video_player_plugin.custom

import android.opengl.GLSurfaceView
import com.shuyu.gsyvideoplayer.render.view.GSYVideoGLView
import java.util.Locale

/** 高斯模糊: 每个像素取 ±2sigma 内 (2 * samplesPerSide + 1)² 个采样, 按 exp(-d² / 2sigma²) 加权 */
class CustomGaussianBlurEffect(private val sigma: Float, private val samplesPerSide: Int) :
    GSYVideoGLView.ShaderInterface {

    /**
     * Locale.US keeps a dot as the decimal separator in the formatted floats. STEP spreads the
     * grid over ±2sigma: sigma 2 with 4 samples per side gives STEP 1.0, offsets from -4 to 4
     * pixels and 81 samples. TEXEL is one pixel in texture units, and a zero width or height
     * counts as 1 so there is no division by zero.
     */
    override fun getShader(glSurfaceView: GLSurfaceView): String = String.format(
        Locale.US,
        """
        #extension GL_OES_EGL_image_external : require
        precision mediump float;
        varying vec2 vTextureCoord;
        uniform samplerExternalOES sTexture;
        const int SAMPLES = %d;
        const float SIGMA = %f;
        const float STEP = %f;
        const vec2 TEXEL = vec2(%f, %f);
        void main() {
            vec4 sum = vec4(0.0);
            float total = 0.0;
            for (int x = -SAMPLES; x <= SAMPLES; x++) {
                for (int y = -SAMPLES; y <= SAMPLES; y++) {
                    vec2 offset = vec2(float(x), float(y)) * STEP;
                    float weight = exp(-dot(offset, offset) / (2.0 * SIGMA * SIGMA));
                    sum += texture2D(sTexture, vTextureCoord + offset * TEXEL) * weight;
                    total += weight;
                }
            }
            gl_FragColor = sum / total;
        }
        """.trimIndent(),
        samplesPerSide, sigma, 2 * sigma / samplesPerSide,
        1f / maxOf(glSurfaceView.width, 1), 1f / maxOf(glSurfaceView.height, 1)
    )
}
