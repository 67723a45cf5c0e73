/*
 * The app's credential and settings store over DataStore. Its member pieces live beside it
 * (TokenManager*.kt): the initial load, the preference collector that fills the cached fields, and
 * the edit helpers. Non-suspending callers read the cached fields, either as properties or through
 * the getCachedX() functions; suspending callers read the DataStore itself.
 */
package online.rendatra.hub.core.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore("hub_settings")

@Singleton
class TokenManager @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    internal val initialLoadComplete = CompletableDeferred<Unit>()

    // Filled by TokenManagerPrefsCollector from each preferences snapshot.
    @JvmField @Volatile var cachedMemosToken: String = ""
    @JvmField @Volatile var cachedMemosUsername: String? = null
    @JvmField @Volatile var cachedMemosUserId: String? = null
    @JvmField @Volatile var cachedMemosUserRole: String = "USER"
    @JvmField @Volatile var cachedClientId: String = ""

    // Service addresses and keys; each base URL ends in "/" as Retrofit requires.
    @JvmField @Volatile var cachedBlogBaseUrl: String = "https://personal-site.example/"
    @JvmField @Volatile var cachedTodoBaseUrl: String = "https://todo.personal-site.example/"
    @JvmField @Volatile var cachedMemosBaseUrl: String = "https://memos.invalid/"
    @JvmField @Volatile var cachedAiBaseUrl: String = "https://ai.personal-site.example/v1/"
    @JvmField @Volatile var cachedFeedbackBaseUrl: String = "https://personal-site.example/"
    @JvmField @Volatile var cachedHaloPat: String = ""
    @JvmField @Volatile var cachedVikunjaToken: String = ""
    @JvmField @Volatile var cachedDeepSeekApiKey: String = ""
    @JvmField @Volatile var cachedDeepSeekModel: String = ""

    init {
        instance = this
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { loadInitialPreferences(context) }
    }

    fun getCachedMemosToken(): String = cachedMemosToken
    fun getCachedMemosUserId(): String? = cachedMemosUserId
    fun getCachedMemosUsername(): String? = cachedMemosUsername
    fun getCachedMemosUserRole(): String? = cachedMemosUserRole
    fun getCachedBlogBaseUrl(): String = cachedBlogBaseUrl
    fun getCachedAiBaseUrl(): String = cachedAiBaseUrl
    fun getCachedDeepSeekApiKey(): String = cachedDeepSeekApiKey
    fun getCachedDeepSeekModel(): String = cachedDeepSeekModel
    fun getCachedVikunjaToken(): String? = cachedVikunjaToken

    suspend fun getMemosToken(): String {
        awaitInitialLoad()
        return cachedMemosToken
    }

    suspend fun getMemosUsername(): String? {
        awaitInitialLoad()
        return cachedMemosUsername
    }

    suspend fun getVikunjaToken(): String = cachedVikunjaToken

    /**
     * Reads the WebView's cookies for [url] (after flushing them to storage) and returns the Halo
     * session token when the user is logged in there, or null.
     */
    fun syncCookiesDetectLogin(url: String): String? {
        if (url.isBlank()) return null
        val cookieManager = android.webkit.CookieManager.getInstance()
        cookieManager.flush()
        return cookieManager.getCookie(url).orEmpty().split(";")
            .map { it.trim().split("=", limit = 2) }
            .firstOrNull { it.size == 2 && it[0] in SESSION_COOKIES && it[1].isNotBlank() }?.get(1)
    }

    /** Waits (at most 3 s) for the first snapshot, then returns the cached Memos token. */
    fun awaitMemosTokenBlocking(): String {
        if (!initialLoadComplete.isCompleted) awaitMemosTokenBlockingWithTimeout(3_000)
        return cachedMemosToken
    }

    val memosTokenFlow: Flow<String> = context.dataStore.data.map { it.cleanToken() }
    val memosBaseUrlFlow: Flow<String> = context.dataStore.data.map { cachedMemosBaseUrl }
    val noticeAdminTokenFlow: Flow<String> = context.dataStore.data.map { it[KEY_NOTICE_ADMIN_TOKEN] ?: "" }

    fun isMemosLoggedInFlow(): Flow<Boolean> = memosTokenFlow.map { it.isNotBlank() }
    fun getMemosUsernameFlow(): Flow<String?> = context.dataStore.data.map { it[KEY_MEMOS_USERNAME]?.takeIf(String::isNotBlank) }
    fun getMemosUserIdFlow(): Flow<String?> = context.dataStore.data.map { it[KEY_MEMOS_USER_ID]?.takeIf(String::isNotBlank) }
    fun getMemosUserRoleFlow(): Flow<String?> = context.dataStore.data.map { it[KEY_MEMOS_USER_ROLE]?.takeIf(String::isNotBlank) }

    suspend fun saveMemosUser(username: String?, token: String?, userId: String? = null, role: String? = null) {
        val cleanToken = token?.trim()?.removePrefix("Bearer ")?.removePrefix("bearer ")?.trim()
        context.dataStore.edit { it.saveMemosUser(username, cleanToken, userId, role) }
    }

    suspend fun clearMemosAuth() {
        context.dataStore.edit { it.clearMemosAuth() }
    }

    suspend fun saveNoticeAdminToken(token: String) {
        context.dataStore.edit { it.saveNoticeAdminToken(token.trim()) }
    }

    suspend fun getOrCreateClientId(): String {
        awaitInitialLoad()
        cachedClientId.takeIf { it.isNotBlank() }?.let { return it }
        var id = ""
        context.dataStore.edit { prefs ->
            id = prefs[KEY_CLIENT_ID]?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
            prefs[KEY_CLIENT_ID] = id
        }
        cachedClientId = id
        return id
    }

    /** Drops the admin token that older versions kept under "admin_token". */
    suspend fun clearLegacyAdminTokenIfNeeded() {
        if (context.dataStore.data.first().contains(KEY_LEGACY_ADMIN_TOKEN)) {
            context.dataStore.edit { it.remove(KEY_LEGACY_ADMIN_TOKEN) }
        }
    }

    private fun Preferences.cleanToken(): String =
        this[KEY_MEMOS_TOKEN]?.trim()?.removePrefix("Bearer ")?.removePrefix("bearer ")?.trim() ?: ""

    companion object {
        internal val KEY_MEMOS_TOKEN = stringPreferencesKey("memos_token")
        internal val KEY_MEMOS_USERNAME = stringPreferencesKey("memos_username")
        internal val KEY_MEMOS_USER_ID = stringPreferencesKey("memos_user_id")
        internal val KEY_MEMOS_USER_ROLE = stringPreferencesKey("memos_user_role")
        internal val KEY_CLIENT_ID = stringPreferencesKey("client_id")
        internal val KEY_FEEDBACK_BASE_URL = stringPreferencesKey("feedback_base_url")
        internal val KEY_NOTICE_ADMIN_TOKEN = stringPreferencesKey("notice_admin_token")
        private val KEY_LEGACY_ADMIN_TOKEN = stringPreferencesKey("admin_token")
        private val SESSION_COOKIES = setOf("SESSION", "remember-me")

        @Volatile
        private var instance: TokenManager? = null

        fun getInstance(): TokenManager? = instance
    }
}
