/*
 * The app's Room database: cached memos and todos, the offline action queue and cached blog posts.
 */
package online.rendatra.hub.core.database

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [MemoEntity::class, TodoEntity::class, PendingActionEntity::class, BlogPostEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun memoDao(): MemoDao
    abstract fun todoDao(): TodoDao
    abstract fun pendingActionDao(): PendingActionDao
    abstract fun blogPostDao(): BlogPostDao
}
