/*
 * Decides whether an in-app notice should be shown, and records when one was shown or dismissed,
 * keeping per-notice state in a Preferences DataStore. Each notice id has three keys: a dismissed
 * flag, the last ISO date it was shown or handled, and the version code at that time.
 * shouldShowNotice only reads these keys. The two record methods write them inside one edit and
 * then move the id to the end of a JSON-encoded list. Ids that fall beyond the limit at the front
 * of that list lose all three keys.
 */
package online.rendatra.hub.core.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

private val Context.noticeDataStore: DataStore<Preferences> by preferencesDataStore("hub_notices")

@Singleton
class NoticeManager private constructor(
    private val dataStore: DataStore<Preferences>,
    private val maxTrackedNotices: Int = MAX_TRACKED_NOTICES,
) {
    @Inject
    constructor(@ApplicationContext context: Context) : this(
        dataStore = context.noticeDataStore,
        maxTrackedNotices = MAX_TRACKED_NOTICES,
    )

    // A blank id is never shown. Frequency matching ignores case, and any unrecognised frequency
    // behaves like ONCE.
    suspend fun shouldShowNotice(noticeId: String, frequency: String, currentVersionCode: Int): Boolean {
        if (noticeId.isBlank()) return false
        val prefs = dataStore.data.first()
        val dismissedKey = booleanPreferencesKey("dismissed_$noticeId")
        val lastDateKey = stringPreferencesKey("last_date_$noticeId")
        val versionKey = intPreferencesKey("version_$noticeId")

        val hasBeenDismissed = prefs[dismissedKey] ?: false
        val lastDate = prefs[lastDateKey]
        // With no stored version, -1 is used, so ONCE_PER_VERSION shows for any real version code;
        // a stored 5 with current 6 gives true.
        val lastVersion = prefs[versionKey] ?: -1
        // The date comes from the system default time zone and is compared as text with the stored
        // value, so the day rolls over at local midnight.
        val todayString = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)

        return when (frequency.uppercase()) {
            "ALWAYS" -> true
            "ONCE" -> !hasBeenDismissed
            "ONCE_PER_DAY" -> !hasBeenDismissed && lastDate != todayString
            "ONCE_PER_VERSION" -> !hasBeenDismissed && lastVersion != currentVersionCode
            else -> !hasBeenDismissed
        }
    }

    // The dismissed flag is left unchanged, so a ONCE notice keeps showing until
    // recordNoticeInteraction dismisses it permanently.
    suspend fun recordNoticeShown(noticeId: String, currentVersionCode: Int) {
        if (noticeId.isBlank()) return
        val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)

        // A single edit commits the date, version and tracking list together.
        dataStore.edit { prefs ->
            prefs[stringPreferencesKey("last_date_$noticeId")] = today
            prefs[intPreferencesKey("version_$noticeId")] = currentVersionCode
            touchAndPruneTrackedIds(prefs, noticeId)
        }
    }

    suspend fun recordNoticeInteraction(noticeId: String, currentVersionCode: Int, isPermanentDismiss: Boolean) {
        if (noticeId.isBlank()) return
        val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)

        dataStore.edit { prefs ->
            if (isPermanentDismiss) {
                prefs[booleanPreferencesKey("dismissed_$noticeId")] = true
            }
            prefs[stringPreferencesKey("last_date_$noticeId")] = today
            prefs[intPreferencesKey("version_$noticeId")] = currentVersionCode
            touchAndPruneTrackedIds(prefs, noticeId)
        }
    }

    internal suspend fun getTrackedIds(): List<String> {
        val prefs = dataStore.data.first()
        return decodeTrackedIds(prefs[KEY_TRACKED_IDS])
    }

    // Moves the id to the most recent end and drops the stored state of the oldest ids beyond the limit.
    private fun touchAndPruneTrackedIds(prefs: MutablePreferences, noticeId: String) {
        val ids = decodeTrackedIds(prefs[KEY_TRACKED_IDS]).toMutableList()
        // Removing before adding keeps each id in the list at most once.
        ids.remove(noticeId)
        ids.add(noticeId)
        // With the limit at 20 and a 21st distinct id added, index 0 is evicted and its three keys
        // are deleted.
        while (ids.size > maxTrackedNotices) {
            val evicted = ids.removeAt(0)
            prefs.remove(booleanPreferencesKey("dismissed_$evicted"))
            prefs.remove(stringPreferencesKey("last_date_$evicted"))
            prefs.remove(intPreferencesKey("version_$evicted"))
        }
        prefs[KEY_TRACKED_IDS] = Json.encodeToString(
            kotlinx.serialization.builtins.ListSerializer(String.serializer()),
            ids
        )
    }

    private fun decodeTrackedIds(raw: String?): List<String> {
        // Missing, blank or undecodable values yield an empty list instead of failing the read or
        // edit.
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            Json.decodeFromString(
                kotlinx.serialization.builtins.ListSerializer(String.serializer()),
                raw,
            )
        } catch (_: Exception) {
            emptyList()
        }
    }

    companion object {
        const val MAX_TRACKED_NOTICES = 20
        private val KEY_TRACKED_IDS = stringPreferencesKey("tracked_notice_ids")

        /**
         * Lets tests supply their own DataStore and a smaller limit, so eviction can be exercised.
         */
        internal fun createForTest(
            dataStore: DataStore<Preferences>,
            maxTrackedNotices: Int = MAX_TRACKED_NOTICES,
        ): NoticeManager {
            return NoticeManager(dataStore, maxTrackedNotices)
        }
    }
}
