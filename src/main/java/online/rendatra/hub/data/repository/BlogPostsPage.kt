/*
 * Groups one fetched page of posts with the server total and a more-pages flag.
 */
package online.rendatra.hub.data.repository

import online.rendatra.hub.data.model.BlogPost

data class BlogPostsPage(
    val posts: List<BlogPost>,
    val total: Int,
    val hasMore: Boolean
)
