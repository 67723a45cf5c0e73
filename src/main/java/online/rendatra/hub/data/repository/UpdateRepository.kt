/*
 * Checks for a newer app version and downloads its APK. checkForUpdate tries two website JSON
 * endpoints in turn through a short-timeout client. If both fail, it builds the update info from
 * the GitHub releases list, and it returns the first success or else the first recorded failure.
 * downloadApk first runs cleanupStaleDownloads to clear every other .apk and .part file from the
 * download directory. It then streams the file into a ".part" file with throttled progress
 * callbacks, optionally checks its SHA-256 and moves it to the final name, while a listener
 * coroutine aborts the HTTP call if the caller is cancelled.
 */
package online.rendatra.hub.data.repository

import android.content.Context
import android.os.Environment
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import online.rendatra.hub.BuildConfig
import online.rendatra.hub.data.model.AppUpdateInfo
import online.rendatra.hub.data.model.GitHubReleaseDto
import online.rendatra.hub.data.model.VersionHistoryItem

/**
 * Scoped as a singleton, so the lazily built fastClient is created once per instance and reused by
 * every update check.
 */
@Singleton
class UpdateRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val okHttpClient: OkHttpClient,
    private val json: Json
) {
    /**
     * 快速容灾专用客户端：连接与读取超时锁定在 4-6 秒之间（超出即瞬间超时失败切换下一个源）
     */
    private val fastClient by lazy {
        // newBuilder shares the injected client's connection pool and interceptors and overrides
        // only the two timeouts; no call timeout is set, so a response that trickles in within
        // each six-second read window can still run longer.
        okHttpClient.newBuilder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .build()
    }

    companion object {
        const val PRIMARY_UPDATE_URL = "https://updates.example/app/version.json"
        const val BACKUP_IP_UPDATE_URL = "https://203.0.113.10/app/version.json"
        const val GITHUB_RELEASES_URL = "https://api.github.com/repos/example-user/example-hub/releases?per_page=15"
        /**
         * The read timeout limits the gap between reads, while the call timeout below bounds the
         * whole transfer, including body streaming.
         */
        const val DOWNLOAD_CONNECT_TIMEOUT_SECONDS = 30L
        const val DOWNLOAD_READ_TIMEOUT_SECONDS = 60L
        const val DOWNLOAD_CALL_TIMEOUT_MINUTES = 10L

        /**
         * Called once per download, so each download gets a fresh client; with a ten-minute call
         * timeout, a large file on a slow link fails even while bytes are still arriving.
         */
        internal fun buildDownloadClient(baseClient: OkHttpClient): OkHttpClient {
            return baseClient.newBuilder()
                .connectTimeout(DOWNLOAD_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(DOWNLOAD_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .callTimeout(DOWNLOAD_CALL_TIMEOUT_MINUTES, TimeUnit.MINUTES)
                .build()
        }
    }

    /**
     * 检查软件版本更新，带备用 IP 域名与 GitHub Releases 双重容灾
     */
    suspend fun checkForUpdate(): Result<AppUpdateInfo> = withContext(Dispatchers.IO) {
        // 1. 优先尝试获取官方域名
        val primaryResult = checkFromWebsite(PRIMARY_UPDATE_URL)
        // Sources are contacted strictly in order and later ones only after a failure, so the
        // worst case is three fast-client timeouts in a row.
        if (primaryResult.isSuccess) {
            return@withContext primaryResult
        }

        // 2. 官方域名失败，尝试备用服务器 IP
        val backupResult = checkFromWebsite(BACKUP_IP_UPDATE_URL)
        if (backupResult.isSuccess) {
            return@withContext backupResult
        }

        // 3. 网站源全部不可达时，自动无缝对接 GitHub Releases API
        val githubResult = checkFromGitHub()
        if (githubResult.isSuccess) {
            return@withContext githubResult
        }

        // 所有通道均失败，返回第一个失败原因
        Result.failure(
            primaryResult.exceptionOrNull()
                ?: backupResult.exceptionOrNull()
                ?: githubResult.exceptionOrNull()
                ?: IOException("检查更新失败：网站源与 GitHub 备用源均不可达")
        )
    }

    /**
     * Every exception, including HTTP errors, an empty body and JSON that does not decode, becomes
     * a Result.failure so that checkForUpdate can move on to the next source.
     */
    private fun checkFromWebsite(url: String): Result<AppUpdateInfo> = try {
        val request = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-cache") // 穿透云端缓存，避免读到陈旧版本号
            .get()
            .build()

        // execute blocks the calling thread and is not interrupted by coroutine cancellation;
        // callers run it on the IO dispatcher.
        val response = fastClient.newCall(request).execute()
        // use closes the response on every path, including the throws below.
        response.use {
            if (!it.isSuccessful) {
                throw IOException("网站源 HTTP ${it.code}")
            }
            val body = it.body?.string()
                ?: throw IOException("网站源返回空内容")
            // A malformed or mismatched payload throws here and is caught below as a failure.
            val rawInfo = json.decodeFromString<AppUpdateInfo>(body)

            // 将下载链接中的备用 IP 与 HTTP 地址统一修正为 HTTPS 官方域名
            val fixedDownloadUrl = rawInfo.downloadUrl
                .replace("http://203.0.113.10", "https://updates.example")
                .replace("http://updates.example", "https://updates.example")

            // Only plain-http prefixes are rewritten, so a link already using https to the backup
            // address passes through unchanged; the sha256 from the JSON is kept for later
            // verification.
            Result.success(rawInfo.copy(downloadUrl = fixedDownloadUrl, isFromFallback = false))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    private fun checkFromGitHub(): Result<AppUpdateInfo> = try {
        val request = Request.Builder()
            .url(GITHUB_RELEASES_URL)
            .header("User-Agent", "Example-Android-App")
            .header("Accept", "application/vnd.github.v3+json")
            .get()
            .build()

        val response = fastClient.newCall(request).execute()
        response.use {
            if (!it.isSuccessful) {
                throw IOException("GitHub 源 HTTP ${it.code}")
            }
            val body = it.body?.string()
                ?: throw IOException("GitHub 源返回空内容")
            // The response must be a JSON array of releases; the first element is taken as the
            // latest one.
            val releases = json.decodeFromString<List<GitHubReleaseDto>>(body)
            val latestRelease = releases.firstOrNull()
                ?: throw IOException("GitHub Release 列表为空")

            // 寻找安装包 APK 资产
            val apkAsset = latestRelease.assets.firstOrNull { asset -> asset.name.endsWith(".apk") }
                ?: throw IOException("GitHub Release 未找到 APK 安装包文件")

            val tagName = latestRelease.tagName
            // For example, a tag "v1.4.2 " becomes "1.4.2".
            val cleanVersion = tagName.removePrefix("v").trim()
            
            // 正则提取版本代码 (例如匹配标题 "(code 97)" )
            val codeRegex = Regex("""\(code\s*(\d+)\)""")
            // The code is taken from "(code N)" in the release title, then in its body. Failing
            // both, it is set relative to the installed build: with VERSION_NAME 1.2.0 and
            // VERSION_CODE 40, a tag v1.3 yields 41, which reads as an update, and a tag v1.2
            // yields 40, which does not.
            val extractedCode = (codeRegex.find(latestRelease.name ?: "")?.groupValues?.get(1)?.toIntOrNull()
                ?: codeRegex.find(latestRelease.body ?: "")?.groupValues?.get(1)?.toIntOrNull())
                ?: if (isSemanticVersionNewer(cleanVersion, BuildConfig.VERSION_NAME)) BuildConfig.VERSION_CODE + 1 else BuildConfig.VERSION_CODE

            // History covers every fetched release and uses the same code rules, so every entry
            // without a code that is not newer than the installed version shares the installed
            // VERSION_CODE.
            val history = releases.map { release ->
                val ver = release.tagName.removePrefix("v").trim()
                val versionCode = codeRegex.find(release.name ?: "")?.groupValues?.get(1)?.toIntOrNull()
                    ?: (codeRegex.find(release.body ?: "")?.groupValues?.get(1)?.toIntOrNull()
                    ?: if (isSemanticVersionNewer(ver, BuildConfig.VERSION_NAME)) BuildConfig.VERSION_CODE + 1 else BuildConfig.VERSION_CODE)
                
                // take(10) keeps the date part of an ISO-8601 timestamp; a missing timestamp
                // becomes an empty string.
                VersionHistoryItem(
                    versionCode = versionCode,
                    versionName = ver,
                    changelog = release.body ?: release.name ?: "",
                    publishTime = release.publishedAt?.take(10) ?: ""
                )
            }

            // sha256 is left blank, and downloadApk skips verification when the expected hash is
            // blank.
            Result.success(
                AppUpdateInfo(
                    versionCode = extractedCode,
                    versionName = cleanVersion,
                    changelog = latestRelease.body ?: latestRelease.name ?: "发现新版本",
                    downloadUrl = apkAsset.browserDownloadUrl,
                    fileSize = apkAsset.size,
                    publishTime = latestRelease.publishedAt?.take(10) ?: "",
                    sha256 = "",
                    isFromFallback = true,
                    history = history
                )
            )
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * 解析并对比版本字符串 semantic version 是否更高
     */
    private fun isSemanticVersionNewer(remoteVersion: String, currentVersion: String): Boolean {
        // Non-numeric segments are dropped, not zeroed: "1.2-beta.3" becomes [1, 3], which shifts
        // later segments left.
        val remoteParts = remoteVersion.split(".").mapNotNull { it.toIntOrNull() }
        val currentParts = currentVersion.split(".").mapNotNull { it.toIntOrNull() }
        // Missing trailing parts count as 0, so "1.2" and "1.2.0" compare equal; "1.10" against
        // "1.9" is newer because 10 > 9.
        val maxSize = maxOf(remoteParts.size, currentParts.size)
        for (i in 0 until maxSize) {
            val remotePart = remoteParts.getOrElse(i) { 0 }
            val currentPart = currentParts.getOrElse(i) { 0 }
            if (remotePart > currentPart) return true
            if (remotePart < currentPart) return false
        }
        // Equal versions are not newer.
        return false
    }

    /**
     * 清除下载目录中的旧版本残留 APK 安装包和未完成的部分下载文件 (.apk 和 .part)，防止缓存堆积占用磁盘
     */
    internal fun cleanupStaleDownloads(keepFile: File? = null) {
        // Best effort: any failure while listing or deleting is swallowed so that a download can
        // still start.
        try {
            // Same directory expression as downloadApk, so both see the same set of files.
            val downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir
            if (downloadsDir.exists()) {
                val keepPath = keepFile?.absolutePath
                // listFiles returns null when the directory cannot be read, and then nothing is
                // deleted.
                downloadsDir.listFiles()?.forEach { file ->
                    if (file.isFile && (file.name.endsWith(".apk") || file.name.endsWith(".part"))) {
                        // With the default null keepFile, every matching file is deleted.
                        if (file.absolutePath != keepPath) {
                            file.delete()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * 下载 APK 安装包文件，支持字节进度回调与随协程取消中断下载
     */
    suspend fun downloadApk(
        downloadUrl: String,
        expectedSha256: String? = null,
        onProgress: (progress: Int, downloadedBytes: Long, totalBytes: Long) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        // coroutineScope makes the cancel listener a child, and the scope does not return until
        // that child finishes, which is why the finally block below must cancel it.
        coroutineScope {
            try {
                val downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir
                if (!downloadsDir.exists()) {
                    downloadsDir.mkdirs()
                }
                // The last path segment names the file. "…/app-1.2.apk" gives "app-1.2.apk", while
                // "…/get?id=3" does not end in .apk and falls back to the default name.
                val fileName = downloadUrl.substringAfterLast("/").let {
                    if (it.endsWith(".apk")) it else "Example_update.apk"
                }
                val targetFile = File(downloadsDir, fileName)
                val tempFile = File(downloadsDir, "$fileName.part")

                // 为防止缓存无限堆积，在每次开辟新下载前，主动清除所有旧的 APK 或 .part 残留文件
                cleanupStaleDownloads()

                // 如果临时文件存在则先删除（不支持断点续传）
                if (tempFile.exists()) {
                    tempFile.delete()
                }
                // 如果已有同名成品文件，也提前删除以便重新下载
                if (targetFile.exists()) {
                    targetFile.delete()
                }

                val request = Request.Builder()
                    .url(downloadUrl)
                    .header("Cache-Control", "no-cache") // 穿透边缘缓存
                    .header("Pragma", "no-cache")
                    .get()
                    .build()

                // 构建一次性下载专用 OkHttpClient，采用独立的连接、读取与总体 Call 超时边界。
                val downloadClient = buildDownloadClient(okHttpClient)

                // The call object is created before the listener so the listener can cancel that
                // exact call.
                val call = downloadClient.newCall(request)

                // 以 ATOMIC 模式启动取消监听协程：外部协程被取消时中断底层网络请求；
                // 传输结束后由 finally 中的 job.cancel 结束该协程。
                var isCompletedNormally = false
                // ATOMIC prevents the job from being cancelled before it starts, so its finally
                // block always runs and an already-cancelled caller still aborts the call.
                val cancelListenerJob = launch(start = CoroutineStart.ATOMIC) {
                    try {
                        awaitCancellation()
                    } finally {
                        // The flag is set in the outer finally before the job is cancelled, so
                        // routine shutdown does not cancel a call that has already completed.
                        if (!isCompletedNormally) {
                            call.cancel()
                        }
                    }
                }

                var isSuccess = false
                try {
                    // When the listener cancels the call, execute or a later read throws an
                    // IOException, which is handled by the ensureActive in the last catch.
                    call.execute().use { response ->
                        if (!response.isSuccessful) {
                            // Returning from the scope still runs use and the outer finally, so
                            // the listener is stopped and the .part file removed.
                            return@coroutineScope Result.failure(IOException("下载失败 HTTP ${response.code}"))
                        }

                        val body = response.body
                            ?: return@coroutineScope Result.failure(IOException("响应体为空"))
                        // contentLength is -1 when the server does not send a length, which
                        // selects the byte-based progress branch.
                        val totalBytes = body.contentLength()
                        var downloadedBytes = 0L
                        var lastProgress = -1
                        var lastProgressBytes = -1L

                        // 将下载字节流写入临时 .part 文件
                        body.byteStream().use { inputStream ->
                            FileOutputStream(tempFile).use { outputStream ->
                                val buffer = ByteArray(8192)
                                var bytesRead: Int
                                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                                    // 协程已被取消时立即停止下载
                                    ensureActive()

                                    outputStream.write(buffer, 0, bytesRead)
                                    downloadedBytes += bytesRead

                                    // 发送下载进度回调（节流机制：只有百分比改变或超出一定路程才回调，避免渲染压力）
                                    if (totalBytes > 0) {
                                        // Long arithmetic avoids overflow: 5,000,000 of 20,000,000
                                        // bytes gives 25. Reporting only on change limits the
                                        // callbacks to about 101.
                                        val progress = (downloadedBytes * 100 / totalBytes).toInt()
                                        if (progress != lastProgress) {
                                            lastProgress = progress
                                            onProgress(progress, downloadedBytes, totalBytes)
                                        }
                                    } else if (
                                        lastProgressBytes < 0 ||
                                        downloadedBytes - lastProgressBytes >= 128 * 1024L
                                    ) {
                                        // With an unknown length, progress is reported for the
                                        // first chunk and then after every 128 KiB, with -1 for
                                        // both the percentage and the total.
                                        lastProgressBytes = downloadedBytes
                                        onProgress(-1, downloadedBytes, -1L)
                                    }
                                }
                                outputStream.flush()
                            }
                        }
                    }

                    // Catches a cancellation that arrived after the last read, before hashing and
                    // renaming.
                    ensureActive()

                    // 下载完成后，进行 SHA-256 校验
                    if (!expectedSha256.isNullOrBlank()) {
                        // The hash is computed on the .part file, so a mismatch never produces a
                        // final APK, because the outer finally deletes the temp file.
                        val fileHash = calculateSha256(tempFile)
                        if (!fileHash.equals(expectedSha256.trim(), ignoreCase = true)) {
                            return@coroutineScope Result.failure(
                                SecurityException("APK 完整性校验失败！SHA-256 哈希不匹配，安装包可能损坏或被篡改。")
                            )
                        }
                    }

                    // 将 .part 临时文件重命名为最终成品 APK
                    if (!tempFile.renameTo(targetFile)) {
                        // A fallback for when rename fails, replacing any existing target.
                        tempFile.copyTo(targetFile, overwrite = true)
                        tempFile.delete()
                    }
                    // Set only once the target file is in place; the finally block relies on it to
                    // decide whether to delete the temp file.
                    isSuccess = true
                    Result.success(targetFile)
                } finally {
                    isCompletedNormally = true
                    cancelListenerJob.cancel()
                    // 未成功完成时清理残留的临时文件
                    if (!isSuccess && tempFile.exists()) {
                        tempFile.delete()
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation propagates instead of turning into a
                // Result.failure; kotlinx's CancellationException is this same JVM type.
                throw e
            } catch (e: Exception) {
                // If the failure came from the scope being cancelled, for example an IOException
                // caused by call.cancel, this throws CancellationException instead of returning a
                // failure.
                ensureActive()
                Result.failure(e)
            }
        }
    }

    /**
     * 计算文件的 SHA-256 哈希值
     */
    private fun calculateSha256(file: File): String {
        // Every Java platform is required to provide SHA-256, so this lookup does not fail in
        // practice.
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { stream ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (stream.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
        }
        val hashBytes = digest.digest()
        // Two lowercase hex digits per byte (negative bytes are formatted as unsigned) give 64
        // characters, which are compared case-insensitively with the expected hash.
        return hashBytes.joinToString("") { "%02x".format(it) }
    }
}
