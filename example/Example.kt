/*
 * Runs one scripted session against the plugin under Robolectric. It reads a JSON script from the
 * file named by the example system property, registers fake media, opens one platform view through
 * Host and replays the listed calls in order. Each call is printed with its reply, and each event
 * the plugin sends toward Dart is printed through Host's callback as it arrives.
 */
package com.example.fz_video_player_plugin.example

import android.app.Activity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Opens the view of the JSON file -Dexample names, makes its calls and prints each result and event. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val file = JSONObject(File(System.getProperty("example")).readText())
        val media = file.optJSONObject("media") ?: JSONObject()
        media.keys().forEach {
            // Each media key is a data source, and its int value is the duration in milliseconds
            // the shadow player reports, with no preparation delay; a script without media
            // registers nothing.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(media.getInt(it), 0))
        }
        val host = Host(Robolectric.buildActivity(Activity::class.java).setup().get()) { method, arguments ->
            println("  event  $method ${arguments ?: ""}")
        }
        println("open   ${file.getString("viewType")}")
        val view = host.open(file.getString("viewType"), 0, value(file.opt("creationParams")))
        val calls = file.getJSONArray("calls")
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            val arguments = value(call.opt("arguments"))
            println("call   ${call.getString("method")} ${arguments ?: ""}")
            println("result ${host.call(call.getString("method"), arguments)}")
            // A missing wait gives 0, which runs only main-looper tasks already due; wait 1500
            // moves the fake clock 1.5 s on before the next call.
            host.idle(call.optLong("wait"))
        }
        view.dispose()
    }

    /**
     * Converts org.json values into HashMap, List and null, the shapes StandardMessageCodec
     * carries, recursing through nested objects and arrays; JSONObject.NULL becomes a real null.
     */
    private fun value(json: Any?): Any? = when (json) {
        is JSONObject -> json.keys().asSequence().associateWithTo(HashMap()) { value(json.get(it)) }
        is JSONArray -> (0 until json.length()).map { value(json.get(it)) }
        JSONObject.NULL -> null
        else -> json
    }
}
