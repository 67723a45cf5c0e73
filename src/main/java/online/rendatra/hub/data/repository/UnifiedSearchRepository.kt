package online.rendatra.hub.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import online.rendatra.hub.core.database.BlogPostDao
import online.rendatra.hub.core.database.MemoDao
import online.rendatra.hub.core.database.TodoDao
import online.rendatra.hub.core.database.displayDescription
import online.rendatra.hub.core.datastore.TokenManager
import online.rendatra.hub.data.model.SearchResultItem
import online.rendatra.hub.data.model.SearchResultType
import online.rendatra.hub.data.model.UnifiedSearchResults
import online.rendatra.hub.data.model.stripSyncTag

/**
 * 统一查询分析数据过滤仓库 (UnifiedSearchRepository)
 * 负责多源本地数据的联合并发搜索（便签碎片、待办任务、全站博客），不依赖于网络。
 */
@Singleton
class UnifiedSearchRepository @Inject constructor(
    private val memoDao: MemoDao,
    private val todoDao: TodoDao,
    private val blogPostDao: BlogPostDao,
    private val tokenManager: TokenManager
) {
    /**
     * 统一数据过滤搜索方法，同时从三处本地持久层查询，内置标题与属性提纯处理
     * @param rawQuery 搜索用户原始输入内容
     * @return 统一封装好的 UnifiedSearchResults
     */
    suspend fun searchAll(rawQuery: String): UnifiedSearchResults = coroutineScope {
        val query = rawQuery.trim()
        // Blank or whitespace-only input returns default results without querying any DAO.
        if (query.isBlank()) {
            return@coroutineScope UnifiedSearchResults()
        }

        val escapedQuery = escapeSqlLike(query)

        // 并发加载三处数据
        val memosDeferred = async {
            // The title comes from the first non-blank line after the sync tag is stripped, and
            // the full cleaned content becomes the snippet.
            memoDao.searchMemos(escapedQuery).map { entity ->
                val cleanedContent = stripSyncTag(entity.content)
                // 取前三十五个有效字符作为显示的摘要标题，过滤掉 hub 同步标记
                val firstLine = cleanedContent.trim().lines()
                    .filter { it.isNotBlank() }
                    .firstOrNull()

                val title = if (firstLine != null) {
                    // The regex drops a leading run of #, *, -, whitespace and brackets, so '- [ ]
                    // buy milk' becomes 'buy milk'.
                    firstLine.replace(Regex("^[#*\\-\\s\\[\\]]+"), "").trim() // 移除常见的 Markdown 标签符
                } else {
                    "便签记录"
                }
                // Titles over 35 characters keep the first 35 plus an ellipsis, so a 40-character
                // line shows 38 characters.
                val shortTitle = if (title.length > 35) "${title.take(35)}..." else title

                SearchResultItem(
                    id = entity.name,
                    type = SearchResultType.MEMO,
                    title = shortTitle,
                    snippet = cleanedContent,
                    dateOrExtra = entity.createTime?.take(10)
                )
            }
        }

        val todosDeferred = async {
            todoDao.searchTodos(escapedQuery).map { entity ->
                val statusStr = if (entity.done) "已完成" else "待办中"
                // Only priorities 3, 2 and 1 get a label, and any other value gets none; a blank
                // description falls back to the done status.
                val priStr = when (entity.priority) {
                    3 -> "【高优】"
                    2 -> "【中优】"
                    1 -> "【低优】"
                    else -> ""
                }

                SearchResultItem(
                    id = entity.id.toString(),
                    type = SearchResultType.TODO,
                    title = "$priStr${entity.title}",
                    snippet = entity.displayDescription.ifBlank { "状态: $statusStr" },
                    dateOrExtra = entity.dueDate ?: statusStr
                )
            }
        }

        val postsDeferred = async {
            val posts = blogPostDao.searchPosts(escapedQuery)
            // The base URL is read once per search rather than per post, with a fixed fallback
            // when the cached value is blank.
            val cachedBaseUrl = tokenManager.cachedBlogBaseUrl.ifBlank { "https://blog.example/" }
            posts.map { entity ->
                val realUrl = if (!entity.permalink.isNullOrBlank()) {
                    if (entity.permalink.startsWith("http://") || entity.permalink.startsWith("https://")) {
                        entity.permalink
                    } else {
                        // Only one trailing slash is removed from the base, and a missing leading
                        // slash is added to the permalink, so '/blog/' plus 'p/1' yields
                        // '/blog/p/1'.
                        val cleanBase = cachedBaseUrl.removeSuffix("/")
                        val cleanPermalink = if (entity.permalink.startsWith("/")) entity.permalink else "/${entity.permalink}"
                        "$cleanBase$cleanPermalink"
                    }
                } else {
                    // A post with a null or blank permalink links to the base URL itself.
                    cachedBaseUrl
                }

                SearchResultItem(
                    id = entity.id,
                    type = SearchResultType.BLOG,
                    title = entity.title,
                    snippet = entity.excerpt.ifBlank { "博客文章" },
                    dateOrExtra = if (!entity.publishTime.isNullOrBlank()) entity.publishTime.take(10) else "博客文章",
                    actionUrl = realUrl
                )
            }
        }

        UnifiedSearchResults(
            query = query,
            memos = memosDeferred.await(),
            todos = todosDeferred.await(),
            posts = postsDeferred.await()
        )
    }

    /**
     * The backslash is replaced first, because replacing it last would double the backslashes just
     * added before % and _.
     */
    companion object {
        /** 转义 LIKE 通配符 `%`、`_` 与反斜杠自身。 */
        fun escapeSqlLike(raw: String): String =
            raw.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
    }
}
