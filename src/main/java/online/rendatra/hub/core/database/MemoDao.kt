package online.rendatra.hub.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface MemoDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMemo(memo: MemoEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMemos(memos: List<MemoEntity>)

    /**
     * A memo counts as local when creator is null or empty; every other row is remote.
     */
    @Query("SELECT * FROM memos WHERE creator IS NULL OR creator = '' ORDER BY createTime DESC")
    suspend fun getLocalMemos(): List<MemoEntity>

    /**
     * Only local rows are deleted, so a remote memo with the same name survives this call.
     */
    @Query("DELETE FROM memos WHERE name = :name AND (creator IS NULL OR creator = '')")
    suspend fun deleteByName(name: String)

    /** Deletes the row with this name whoever created it; used once a cloud memo is deleted. */
    @Query("DELETE FROM memos WHERE name = :name")
    suspend fun deleteAnyByName(name: String)

    // Replaces the remote memos, keeping those whose names are in preservedNames.
    @Transaction
    suspend fun syncRemoteMemos(
        memos: List<MemoEntity>,
        preservedNames: List<String> = emptyList(),
    ) {
        // An empty list is routed to the unfiltered delete rather than binding an empty NOT IN
        // list.
        if (preservedNames.isEmpty()) {
            clearRemoteMemos()
        } else {
            clearRemoteMemosExcept(preservedNames)
        }
        // Insert runs after the delete, so incoming memos replace preserved ones of the same name
        // by REPLACE.
        insertMemos(memos)
    }

    @Query("DELETE FROM memos WHERE creator IS NOT NULL AND creator != ''")
    suspend fun clearRemoteMemos()

    @Query("DELETE FROM memos WHERE creator IS NOT NULL AND creator != '' AND name NOT IN (:preservedNames)")
    suspend fun clearRemoteMemosExcept(preservedNames: List<String>)

    @Query("SELECT * FROM memos ORDER BY createTime DESC")
    fun getAllMemos(): Flow<List<MemoEntity>>

    /**
     * The caller escapes \, % and _ with a backslash; the wildcards are added here. Results are capped at the 50 newest.
     */
    @Query("SELECT * FROM memos WHERE content LIKE '%' || :query || '%' ESCAPE '\\' ORDER BY createTime DESC LIMIT 50")
    suspend fun searchMemos(query: String): List<MemoEntity>

    @Query("DELETE FROM memos")
    suspend fun clearAll()
}
