/*
 * Chooses one of three configured services by the request's path prefix and moves the request to
 * that service's scheme, host and port. It then adds that service's bearer token. Base URLs and
 * most tokens come from TokenManager's cached fields on each call, so changed settings take effect
 * without rebuilding the client.
 */
package online.rendatra.hub.core.network

import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response
import online.rendatra.hub.core.datastore.TokenManager

@Singleton
class AuthInterceptor @Inject constructor(
    private val tokenManager: TokenManager
) : Interceptor {
    @Throws(IOException::class, CloneNotSupportedException::class, InterruptedException::class)    
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val originalUrlObj = originalRequest.url
        val path = originalUrlObj.encodedPath

        // 1. 识别目标 Base URL 并自动重定向的全局机制
        val targetBaseUrl = when {
            // Branches are tried in order, with the Vikunja prefixes checked before the Memos
            // ones. A path that matches none keeps its original host.
            path.startsWith("/apis/") || path.startsWith("/api/public/") -> tokenManager.cachedBlogBaseUrl
            path.startsWith("/api/v1/tasks") || path.startsWith("/api/v1/info") || path.startsWith("/api/v1/projects") -> tokenManager.cachedTodoBaseUrl
            path.startsWith("/api/v1/memos") || path.startsWith("/api/v1/auth") || path.startsWith("/api/v1/resources") || path.startsWith("/file/") || path.startsWith("/api/v1/users") || path.startsWith("/api/v1/attachments") -> tokenManager.cachedMemosBaseUrl
            else -> null
        }

        val requestedUrl = if (!targetBaseUrl.isNullOrBlank()) {
            val baseUrlHttp = targetBaseUrl.toHttpUrlOrNull()
            if (baseUrlHttp != null) {
                // 规范化路径方案：如果根路径中包含子目录前缀（如 /blog），则在请求路径中拼接上该前缀
                val basePath = baseUrlHttp.encodedPath.trimEnd('/')
                // Example: base path "/blog" and path "/apis/x" give "/blog/apis/x". A path
                // already starting with "/blog" stays as it is, and a base with no sub-path adds
                // nothing.
                val finalPath = if (basePath.isNotEmpty() && !path.startsWith(basePath)) {
                    basePath + path
                } else {
                    path
                }

                // Built from the original URL, so the query string survives and only the scheme,
                // host, port and path change.
                originalUrlObj.newBuilder()
                    .scheme(baseUrlHttp.scheme)
                    .host(baseUrlHttp.host)
                    .port(baseUrlHttp.port)
                    .encodedPath(finalPath)
                    .build()
            } else {
                // A base URL that does not parse leaves the request on its original URL.
                originalUrlObj
            }
        } else {
            originalUrlObj
        }

        val requestBuilder = originalRequest.newBuilder().url(requestedUrl)
        val finalUrl = requestedUrl.toString()

        if (finalUrl.contains("/api/public/todos")) {
            return chain.proceed(requestBuilder.build())
        }

        // 2. 路由特征识别 (on the path before a base URL's sub-path prefix is added)
        if (path.startsWith("/apis/")) {
            // Both casings of a stored "Bearer " prefix are stripped so the header never reads
            // "Bearer Bearer".
            val rawHaloPat = tokenManager.cachedHaloPat.trim().removePrefix("Bearer ").removePrefix("bearer ").trim()
            if (rawHaloPat.isNotBlank()) {
                requestBuilder.header("Authorization", "Bearer $rawHaloPat")
            }
        }

        // 路由 B: Memos (/api/v1/memos, /api/v1/auth, /api/v1/users, /api/v1/resources, /api/v1/attachments, /file/)
        val isMemosRoute = path.startsWith("/api/v1/memos") || path.startsWith("/api/v1/auth") || path.startsWith("/api/v1/resources") || path.startsWith("/file/") || path.startsWith("/api/v1/users") || path.startsWith("/api/v1/attachments")
        val isMemosLogin = finalUrl.contains("/api/v1/auth/signin") || (originalRequest.method == "POST" && requestedUrl.encodedPath.endsWith("/api/v1/users"))
        
        // A Memos login matches neither branch, because the else-if below runs only for non-Memos
        // paths.
        if (isMemosRoute && !isMemosLogin && (finalUrl.contains("/api/v1/") || finalUrl.contains("/file/"))) {
            // Unlike the other tokens, this one comes from a method call rather than a cached
            // field. A blank result leaves the header off.
            val memosToken = tokenManager.awaitMemosTokenBlocking()
            if (memosToken.isNotBlank()) {
                requestBuilder.header("Authorization", "Bearer $memosToken")
            }
        }
        // 路由 C: Vikunja (/api/v1/)
        else if (!isMemosRoute) {
            // Blog paths and unmatched paths also reach here, but they get the Vikunja token only
            // when their rewritten path contains /api/v1/.
            if (requestedUrl.encodedPath.contains("/api/v1/")) {
                val rawVikunjaToken = tokenManager.cachedVikunjaToken.trim().removePrefix("Bearer ").removePrefix("bearer ").trim()
                if (rawVikunjaToken.isNotBlank()) {
                    requestBuilder.header("Authorization", "Bearer $rawVikunjaToken")
                }
            }
        }

        return chain.proceed(requestBuilder.build())
    }
}
