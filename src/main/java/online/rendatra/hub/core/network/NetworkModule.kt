/*
 * Provides singletons for Hilt: the JSON codec, three OkHttp clients, and a Retrofit instance with
 * an API service for each backend. The Blog, Vikunja and Memos services share one client, whose
 * AuthInterceptor reroutes and signs each request at call time. The DeepSeek client sends every
 * request to a chat-completions path under the current AI base URL, and the feedback client adds
 * only version headers and logging. Each Retrofit base URL is read from TokenManager once, when
 * its singleton is first created, with a fixed fallback when the cached value lacks an http or
 * https scheme.
 */
package online.rendatra.hub.core.network

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.ConnectionPool
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import online.rendatra.hub.core.datastore.TokenManager
import online.rendatra.hub.data.api.BlogAndPublicApiService
import online.rendatra.hub.data.api.DeepSeekApiService
import online.rendatra.hub.data.api.FeedbackApiService
import online.rendatra.hub.data.api.MemosApiService
import online.rendatra.hub.data.api.VikunjaApiService
import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    /**
     * Content type the kotlinx converter attaches to serialized request bodies.
     */
    private val JSON_MEDIA_TYPE = "application/json".toMediaType()

    @Provides
    @Singleton
    fun provideJson(): Json = Json {
        // Response fields with no matching property are skipped instead of failing decoding.
        ignoreUnknownKeys = true
        // A JSON null for a non-nullable property, or an unknown enum value, falls back to the
        // property's default.
        coerceInputValues = true
        // Accepts relaxed JSON such as unquoted strings.
        isLenient = true
        // Properties still equal to their defaults are written out when encoding instead of being
        // omitted.
        encodeDefaults = true
    }

    @Provides
    @Singleton
    fun provideOkHttpClient(
        authInterceptor: AuthInterceptor,
        appVersionInterceptor: AppVersionInterceptor
    ): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            // BASIC logs only the request line and the response status and timing, with no headers
            // or bodies.
            level = HttpLoggingInterceptor.Level.BASIC
        }

        // Keeps at most 5 idle connections and closes each one after 15 idle seconds.
        val connectionPool = ConnectionPool(5, 15, TimeUnit.SECONDS)

        // Application interceptors run in the order added, so the logger sees the request after
        // the version headers, the rerouting and the Authorization header are applied.
        return OkHttpClient.Builder()
            .addInterceptor(appVersionInterceptor)
            .addInterceptor(authInterceptor)
            .addInterceptor(loggingInterceptor)
            .connectionPool(connectionPool)
            .retryOnConnectionFailure(true)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    @Provides
    @Singleton
    @Named("BlogRetrofit")
    fun provideBlogRetrofit(okHttpClient: OkHttpClient, json: Json, tokenManager: TokenManager): Retrofit {
        // Retrofit rejects a base URL whose path does not end in '/'. Because this value is read
        // only once, later host changes reach requests only through AuthInterceptor's rewrite.
        val baseUrl = tokenManager.cachedBlogBaseUrl.let {
            if (it.startsWith("http://") || it.startsWith("https://")) it else "https://personal-site.example/"
        }
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(json.asConverterFactory(JSON_MEDIA_TYPE))
            .build()
    }

    @Provides
    @Singleton
    @Named("VikunjaRetrofit")
    fun provideVikunjaRetrofit(okHttpClient: OkHttpClient, json: Json, tokenManager: TokenManager): Retrofit {
        // Same fallback rule as the blog client, applied to the cached Vikunja URL.
        val baseUrl = tokenManager.cachedTodoBaseUrl.let {
            if (it.startsWith("http://") || it.startsWith("https://")) it else "https://todo.personal-site.example/"
        }
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(json.asConverterFactory(JSON_MEDIA_TYPE))
            .build()
    }

    @Provides
    @Singleton
    fun provideBlogApiService(@Named("BlogRetrofit") retrofit: Retrofit): BlogAndPublicApiService =
        retrofit.create(BlogAndPublicApiService::class.java)

    @Provides
    @Singleton
    fun provideVikunjaApiService(@Named("VikunjaRetrofit") retrofit: Retrofit): VikunjaApiService =
        retrofit.create(VikunjaApiService::class.java)

    @Provides
    @Singleton
    @Named("MemosRetrofit")
    fun provideMemosRetrofit(okHttpClient: OkHttpClient, json: Json, tokenManager: TokenManager): Retrofit {
        // Same rule for the Memos URL. AuthInterceptor still routes Memos paths to the Memos host
        // cached at request time.
        val baseUrl = tokenManager.cachedMemosBaseUrl.let {
            if (it.startsWith("http://") || it.startsWith("https://")) it else "https://memos.invalid/"
        }
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(json.asConverterFactory(JSON_MEDIA_TYPE))
            .build()
    }

    @Provides
    @Singleton
    fun provideMemosApiService(@Named("MemosRetrofit") retrofit: Retrofit): MemosApiService =
        retrofit.create(MemosApiService::class.java)

    @Provides
    @Singleton
    @Named("DeepSeekOkHttpClient")
    fun provideDeepSeekOkHttpClient(
        tokenManager: TokenManager,
        appVersionInterceptor: AppVersionInterceptor
    ): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }

        // Takes scheme, host, port and the whole path from the AI base URL cached at call time,
        // ignoring the path Retrofit built. The query string is kept.
        val aiDynamicInterceptor = Interceptor { chain ->
            val originalRequest = chain.request()
            val originalUrl = originalRequest.url

            val targetUrl = tokenManager.cachedAiBaseUrl

            // 基于动态 Base URL 将 AI 请求重写为 <Base 路径>/chat/completions
            val targetBaseHttp = targetUrl.toHttpUrlOrNull()
            if (targetBaseHttp != null) {
                val basePath = targetBaseHttp.encodedPath.trimEnd('/')
                val featurePath = "/chat/completions"
                // Example: a base path "/v1/" trims to "/v1" and gives "/v1/chat/completions",
                // while a base path of "/" gives plain "/chat/completions".
                val finalPath = if (basePath.isNotEmpty()) "$basePath$featurePath" else featurePath

                val newUrl = originalUrl.newBuilder()
                    .scheme(targetBaseHttp.scheme)
                    .host(targetBaseHttp.host)
                    .port(targetBaseHttp.port)
                    .encodedPath(finalPath)
                    .build()
                val newRequest = originalRequest.newBuilder()
                    .url(newUrl)
                    .build()
                chain.proceed(newRequest)
            } else {
                // A blank AI base URL, or one without an http or https scheme, fails to parse, so
                // the request goes to whatever URL Retrofit built.
                chain.proceed(originalRequest)
            }
        }

        // No connection pool is set here, so this client uses OkHttp's default pool, and its read
        // timeout is 45 seconds against 15 on the other clients.
        return OkHttpClient.Builder()
            .addInterceptor(appVersionInterceptor)
            .addInterceptor(aiDynamicInterceptor)
            .addInterceptor(loggingInterceptor)
            .retryOnConnectionFailure(true)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    @Provides
    @Singleton
    @Named("DeepSeekRetrofit")
    fun provideDeepSeekRetrofit(
        @Named("DeepSeekOkHttpClient") okHttpClient: OkHttpClient,
        json: Json,
        tokenManager: TokenManager
    ): Retrofit {
        // If the cached AI URL lacks an http or https scheme, the interceptor cannot parse it
        // either, so requests go to this fallback with their declared paths.
        val baseUrl = tokenManager.cachedAiBaseUrl.let {
            if (it.startsWith("http://") || it.startsWith("https://")) it else "https://ai.personal-site.example/v1/"
        }
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(json.asConverterFactory(JSON_MEDIA_TYPE))
            .build()
    }

    @Provides
    @Singleton
    fun provideDeepSeekApiService(@Named("DeepSeekRetrofit") retrofit: Retrofit): DeepSeekApiService =
        retrofit.create(DeepSeekApiService::class.java)

    @Provides
    @Singleton
    @Named("FeedbackOkHttpClient")
    fun provideFeedbackOkHttpClient(appVersionInterceptor: AppVersionInterceptor): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        // A separate pool of 5 idle connections, not shared with the main client.
        val connectionPool = ConnectionPool(5, 15, TimeUnit.SECONDS)
        // Without AuthInterceptor, feedback requests keep the host fixed at creation and get no
        // Authorization header from this client.
        return OkHttpClient.Builder()
            .addInterceptor(appVersionInterceptor)
            .addInterceptor(loggingInterceptor)
            .connectionPool(connectionPool)
            .retryOnConnectionFailure(true)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    @Provides
    @Singleton
    @Named("FeedbackRetrofit")
    fun provideFeedbackRetrofit(
        @Named("FeedbackOkHttpClient") okHttpClient: OkHttpClient,
        json: Json,
        tokenManager: TokenManager
    ): Retrofit {
        // Uses its own cached setting, falling back to the same default host as the blog client.
        val baseUrl = tokenManager.cachedFeedbackBaseUrl.let {
            if (it.startsWith("http://") || it.startsWith("https://")) it else "https://personal-site.example/"
        }
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(json.asConverterFactory(JSON_MEDIA_TYPE))
            .build()
    }

    @Provides
    @Singleton
    fun provideFeedbackApiService(@Named("FeedbackRetrofit") retrofit: Retrofit): FeedbackApiService =
        retrofit.create(FeedbackApiService::class.java)
}
