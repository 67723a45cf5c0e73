/*
 * Reads an image from a content or file Uri, scales it down and re-encodes it as JPEG for upload.
 */
package online.rendatra.hub.core.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ImageCompressor {
    private const val MAX_SIDE = 1920
    private const val QUALITY = 80

    suspend fun compressImage(context: Context, uri: Uri): Result<CompressedImageResult> = withContext(Dispatchers.IO) {
        runCatching {
            val raw = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: error("无法读取图片")
            val bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: error("无法解码图片")
            val scale = MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height)
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
            } else bitmap
            val bytes = ByteArrayOutputStream().use { out ->
                scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
                out.toByteArray()
            }
            val name = (uri.lastPathSegment ?: "image").substringAfterLast('/').substringBeforeLast('.')
            CompressedImageResult(
                filename = "${name.ifBlank { "image" }}.jpg",
                mimeType = "image/jpeg",
                base64Content = Base64.encodeToString(bytes, Base64.NO_WRAP),
                sizeBytes = bytes.size.toLong(),
                bytes = bytes
            )
        }
    }
}
