package online.rendatra.hub.ui.search

import android.os.Looper
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import online.rendatra.hub.MainActivity
import online.rendatra.hub.core.database.AppDatabase
import online.rendatra.hub.core.database.BlogPostEntity
import online.rendatra.hub.core.database.MemoEntity
import online.rendatra.hub.core.database.TodoEntity
import online.rendatra.hub.core.datastore.TokenManager
import online.rendatra.hub.data.repository.UnifiedSearchRepository
import online.rendatra.hub.eventually
import online.rendatra.hub.standIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Only the name and content vary, so search results differ only by what the content matches.
 */
private fun memo(name: String, content: String) =
    MemoEntity(name, content, "PRIVATE", false, "2025-06-01T08:00:00Z", null, "")

private fun todo(id: Long, title: String) = TodoEntity(id, title, "", false, 0, null, "", null)

/** O2: search over the cached memos, todos and posts, with type chips and the result actions. */
@RunWith(RobolectricTestRunner::class)
class UnifiedSearchTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    // Each poll first advances the main looper by 50 ms so the debounce timer can fire, then
    // checks for a node holding exactly this text. A header such as "闪念便签 (1)" therefore matches
    // only when its count is 1.
    private fun waitForSearchHit(text: String) = compose.eventually {
        // The query is debounced on the main looper's clock, which Robolectric only moves on demand.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun queryFindsEachKindChipsFilterBlankClearsAndTodoGoesToTab0() {
        standIn("/reset")
        // Memos and todos as their tabs cache them (same database file as the app's).
        val db = Room.databaseBuilder(compose.activity, AppDatabase::class.java, "hub_database").build()
        runBlocking {
            db.memoDao().insertMemos(listOf(memo("memos/1", "Diary: moved my self-hosting notes")))
            db.todoDao().insertAll(listOf(todo(7, "Renew self-hosting certificate")))
        }
        db.close()
        // Posts: the Blog tab caches page 1 of the stand-in's list.
        compose.onNodeWithText("博客").performClick()
        // Waiting for a listed post makes sure the Blog tab has fetched and cached its page before
        // the search runs.
        waitForSearchHit("Notes on self-hosting (1)")
        compose.onNodeWithContentDescription("搜索").performClick()

        compose.onNode(hasSetTextAction()).performTextInput("self-hosting")
        waitForSearchHit("闪念便签 (1)")
        compose.onNodeWithText("Vikunja 待办 (1)").assertExists()
        // The chips: only posts, then only todos.
        compose.onAllNodesWithText("博客").onFirst().performClick()
        // Three of the cached posts contain the query.
        waitForSearchHit("Halo 博客文章 (3)")
        compose.onAllNodesWithText("待办").onFirst().performClick()
        waitForSearchHit("Renew self-hosting certificate")
        assertEquals(0, compose.onAllNodesWithText("闪念便签 (1)").fetchSemanticsNodes().size)
        assertEquals(0, compose.onAllNodesWithText("Halo 博客文章 (3)").fetchSemanticsNodes().size)

        compose.onNodeWithText("Renew self-hosting certificate").performClick()
        waitForSearchHit("待办")
        compose.onAllNodesWithText("待办").onFirst().assertIsSelected()

        compose.onNodeWithText("博客").performClick()
        compose.onNodeWithContentDescription("搜索").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("self")
        waitForSearchHit("Vikunja 待办 (1)")
        // Clearing the query brings back the empty-state hint instead of showing stale results.
        compose.onNodeWithContentDescription("清除").performClick()
        waitForSearchHit("输入关键词，搜索本地便签、待办与博客")
    }

    @Test
    fun wildcardsInAQueryMatchOnlyThemselves() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()
        db.memoDao().insertMemos(listOf(memo("memos/1", "done 100% today"), memo("memos/2", "done 1000 today")))
        db.todoDao().insertAll(listOf(todo(1, "rename a_b.txt"), todo(2, "rename axb.txt")))
        db.blogPostDao().replaceAll(listOf(BlogPostEntity("p1", "C:\\path", "", null, "/p1", null, 0),
            BlogPostEntity("p2", "C:path", "", null, "/p2", null, 1)))
        val repo = UnifiedSearchRepository(db.memoDao(), db.todoDao(), db.blogPostDao(), TokenManager(app))

        // If % were a LIKE wildcard, "done 1000 today" would match too, so only memos/1 may be
        // returned.
        assertEquals(listOf("memos/1"), repo.searchAll("100%").memos.map { it.id })
        // If _ were a single-character wildcard, "axb" would match too. Ids come back as strings.
        assertEquals(listOf("1"), repo.searchAll("a_b").todos.map { it.id })
        // The query is trimmed to :\p, whose backslash must match literally. It matches C:\path
        // but not C:path, and single() fails unless exactly one post is found.
        val post = repo.searchAll(" :\\p ").posts.single()
        assertEquals("p1", post.id)
        // The post's stored path /p1 is turned into a full link on the site's base address.
        assertEquals("https://personal-site.example/p1", post.actionUrl)
        // A query of only spaces returns nothing instead of every cached item.
        assertEquals(0, repo.searchAll("   ").totalCount)
        db.close()
    }
}
