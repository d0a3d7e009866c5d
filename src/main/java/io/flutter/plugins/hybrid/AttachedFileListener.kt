/*
 * Opens each download URL through an ACTION_VIEW intent and leaves the other download details
 * unused; if no app can handle the URL, startActivity throws ActivityNotFoundException.
 */
package io.flutter.plugins.hybrid

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.tencent.smtt.sdk.DownloadListener

/** 下载: 把文件的地址交给系统, 由用户保存 */
class AttachedFileListener(private val activity: Activity) : DownloadListener {
    override fun onDownloadStart(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
