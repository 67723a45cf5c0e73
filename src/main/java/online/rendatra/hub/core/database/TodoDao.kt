package online.rendatra.hub.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface TodoDao {

    /**
     * done ASC puts open items (0) before finished ones. created is text, so DESC orders it
     * lexically, and NULL created values sort last.
     */
    @Query("SELECT * FROM todo_items ORDER BY done ASC, priority DESC, created DESC")
    suspend fun getAllTodos(): List<TodoEntity>

    @Query("SELECT * FROM todo_items ORDER BY done ASC, priority DESC, created DESC")
    fun getAllTodosFlow(): Flow<List<TodoEntity>>

    @Query("SELECT * FROM todo_items WHERE id = :id")
    suspend fun getTodoById(id: Long): TodoEntity?

    @Query("SELECT * FROM todo_items WHERE done = 0")
    suspend fun getActiveTodos(): List<TodoEntity>

    // 不加载全表到内存，直接 COUNT
    @Query("SELECT COUNT(*) FROM todo_items WHERE done = 0")
    suspend fun countActiveTodos(): Int

    @Query("SELECT COUNT(*) FROM todo_items")
    suspend fun countAllTodos(): Int

    /**
     * REPLACE deletes any row with the same id before inserting, so this serves as both insert and
     * update.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(todo: TodoEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(todos: List<TodoEntity>)

    @Query("DELETE FROM todo_items WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM pending_actions WHERE action_id = :actionId")
    suspend fun deletePendingActionById(actionId: Long)

    // 事务：创建本地待办 + CREATE pending action（原子性）
    @Transaction
    suspend fun insertTodoWithPendingAction(todo: TodoEntity, action: PendingActionEntity): Long {
        // Returns the row id of the pending action; if either insert throws, neither row is kept.
        insert(todo)
        return insertPendingAction(action)
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPendingAction(action: PendingActionEntity): Long

    @Query("DELETE FROM todo_items")
    suspend fun clearAll()

    // 本地临时 ID 升级为服务端 ID：在同一事务中一次性完成
    // 1. 删除本地临时记录；2. 插入已同步的新记录；3. 删除对应 CREATE pendingAction；4. 更新所有 pendingActions.local_entity_id
    @Transaction
    suspend fun promoteTempTodoToSynced(tempId: Long, syncedTodo: TodoEntity, createActionId: Long) {
        // Deleting before inserting means that if syncedTodo.id equals tempId, the synced row
        // survives.
        deleteById(tempId)
        insert(syncedTodo)
        deletePendingActionById(createActionId)
        // local_entity_id is text, so ids are compared as strings; temp id 17 with server id 1042
        // remaps "17" to "1042".
        remapTodoPendingActions(tempId.toString(), syncedTodo.id.toString())
    }

    // 同一事务内将 pendingActions.local_entity_id 从旧 ID 改为新 ID
    @androidx.room.Transaction
    @Query("""
        UPDATE pending_actions
        SET local_entity_id = :newId
        WHERE local_entity_id = :oldId AND entity_type = 'TODO'
    """)
    /**
     * The entity_type filter leaves rows of other types that share the same id string untouched.
     */
    suspend fun remapTodoPendingActions(oldId: String, newId: String)

    /**
     * The caller escapes \, % and _ with a backslash; the wildcards are added here. An empty
     * query matches every row.
     */
    @Query("SELECT * FROM todo_items WHERE title LIKE '%' || :query || '%' ESCAPE '\\' OR description LIKE '%' || :query || '%' ESCAPE '\\'")
    suspend fun searchTodos(query: String): List<TodoEntity>
}
