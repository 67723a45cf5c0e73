/*
 * Fetches pages of blog posts from the network API and writes the first page into the local
 * database, while localPostsFlow exposes that database as domain models. A first-page fetch
 * therefore also refreshes whatever observers of the flow see.
 */
package online.rendatra.hub.data.repository

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import online.rendatra.hub.core.database.BlogPostDao
import online.rendatra.hub.core.database.toDomain
import online.rendatra.hub.core.database.toEntity
import online.rendatra.hub.data.api.BlogAndPublicApiService
import online.rendatra.hub.data.model.BlogPost
import online.rendatra.hub.data.model.toDomain

@Singleton
class BlogRepository @Inject constructor(
    private val apiService: BlogAndPublicApiService,
    private val blogPostDao: BlogPostDao
) {
    // 本地缓存流
    val localPostsFlow: Flow<List<BlogPost>> = blogPostDao.getAllPostsFlow()
        .map { entities -> entities.map { it.toDomain() } }

    // 从网络获取文章分页，第一页同时替换本地缓存
    suspend fun getPostsPage(page: Int = 1, size: Int = 15): Result<BlogPostsPage> {
        return try {
            val response = apiService.getHaloPosts(page, size)
            val posts = response.items.map { it.toDomain() }
            if (page == 1) {
                // Each entity is given its index within the fetched page.
                blogPostDao.replaceAll(posts.mapIndexed { index, post -> post.toEntity(index) })
            }
            // With a known total, more exist while earlier pages fall short of it; for example,
            // page 2, size 15, total 40 gives 30 < 40, so true. Without a total, a full page
            // implies more.
            val hasMore = if (response.total > 0) {
                page * size < response.total && posts.isNotEmpty()
            } else {
                posts.size >= size
            }
            Result.success(BlogPostsPage(posts = posts, total = response.total, hasMore = hasMore))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    suspend fun getPosts(page: Int = 1, size: Int = 15): Result<List<BlogPost>> {
        // A failure passes through unchanged.
        return getPostsPage(page, size).map { it.posts }
    }
}
