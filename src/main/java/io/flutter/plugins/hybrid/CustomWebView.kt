/*
 * Passes each scroll change on to one optional listener after the base WebView has handled it.
 * Setting a listener replaces the previous one, and with none set scrolling goes on as in the base
 * class.
 */
package io.flutter.plugins.hybrid

import android.content.Context
import android.view.View
import com.tencent.smtt.sdk.WebView

/** 滚动时通知监听者的 X5 WebView */
class CustomWebView(context: Context) : WebView(context) {
    interface OnScrollChangedListener {
        fun onScrollChange(view: View?, l: Int, t: Int, oldX: Int, oldY: Int)
    }

    private var onScrollChangedListener: OnScrollChangedListener? = null

    fun setOnScrollChangedListener(listener: OnScrollChangedListener) {
        onScrollChangedListener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // The view passes itself first, then the new and old offsets in the same order
        // onScrollChanged received them.
        onScrollChangedListener?.onScrollChange(this, l, t, oldl, oldt)
    }
}
