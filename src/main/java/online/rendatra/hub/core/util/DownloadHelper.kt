/*
 * Hands a file link from a WebView to the system DownloadManager: isDownloadableUrl decides which
 * links are files, download enqueues one into the public Downloads folder.
 */
package online.rendatra.hub.core.util

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast

object DownloadHelper {
    private val DOWNLOAD_EXTENSIONS = setOf(
        "apk", "zip", "rar", "7z", "tar", "gz", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx",
        "txt", "csv", "mp3", "mp4", "mkv", "exe", "dmg", "iso",
    )

    fun isDownloadableUrl(url: String): Boolean {
        val ext = Uri.parse(url).lastPathSegment?.substringAfterLast('.', "")?.lowercase() ?: return false
        return ext in DOWNLOAD_EXTENSIONS
    }

    fun download(
        context: Context,
        url: String,
        userAgent: String?,
        contentDisposition: String? = null,
        mimeType: String? = null,
    ) {
        try {
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                mimeType?.let { setMimeType(it) }
                userAgent?.let { addRequestHeader("User-Agent", it) }
                CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
                setTitle(fileName)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }
            (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            Toast.makeText(context, "开始下载：$fileName", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "下载失败：${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        }
    }
}
