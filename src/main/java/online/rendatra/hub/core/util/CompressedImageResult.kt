/*
 * Holds one compressed image as both raw bytes and base64 text, with its name, MIME type and size.
 * Equality and hashing are written by hand so that two results with equal byte contents match; the
 * generated data-class versions would compare the ByteArray by reference.
 */
package online.rendatra.hub.core.util

data class CompressedImageResult(
    val filename: String,
    val mimeType: String,
    val base64Content: String,
    val sizeBytes: Long,
    val bytes: ByteArray
) {
    // Compares the byte content rather than the array reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CompressedImageResult

        if (filename != other.filename) return false
        if (mimeType != other.mimeType) return false
        if (base64Content != other.base64Content) return false
        if (sizeBytes != other.sizeBytes) return false
        if (!bytes.contentEquals(other.bytes)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = filename.hashCode()
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + base64Content.hashCode()
        result = 31 * result + sizeBytes.hashCode()
        // contentHashCode keeps hashing consistent with the contentEquals check in equals.
        result = 31 * result + bytes.contentHashCode()
        return result
    }
}
