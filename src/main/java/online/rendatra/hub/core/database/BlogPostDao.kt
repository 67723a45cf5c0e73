/*
 * Cache of the blog's first page of posts: read in server order, replaced as a whole after each
 * successful refresh, and searched by title and excerpt.
 */
package online.rendatra.hub.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface BlogPostDao {
    @Query("SELECT * FROM blog_posts ORDER BY sortIndex ASC")
    fun getAllPostsFlow(): Flow<List<BlogPostEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(posts: List<BlogPostEntity>)

    @Query("DELETE FROM blog_posts")
    suspend fun clearAll()

    @Transaction
    suspend fun replaceAll(posts: List<BlogPostEntity>) {
        clearAll()
        insertAll(posts)
    }

    /** The caller escapes \, % and _ with a backslash; the wildcards are added here. */
    @Query(
        "SELECT * FROM blog_posts WHERE title LIKE '%' || :query || '%' ESCAPE '\\' " +
            "OR excerpt LIKE '%' || :query || '%' ESCAPE '\\' ORDER BY sortIndex ASC",
    )
    suspend fun searchPosts(query: String): List<BlogPostEntity>
}
