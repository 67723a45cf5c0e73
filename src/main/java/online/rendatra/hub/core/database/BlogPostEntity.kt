/*
 * Room row of one cached blog post. sortIndex keeps the order of the server's list, so the cached
 * list reads back in the order it was fetched.
 */
package online.rendatra.hub.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import online.rendatra.hub.data.model.BlogPost

@Entity(tableName = "blog_posts")
data class BlogPostEntity(
    @PrimaryKey val id: String,
    val title: String,
    val excerpt: String,
    val coverUrl: String?,
    val permalink: String?,
    val publishTime: String?,
    val sortIndex: Int,
)

fun BlogPostEntity.toDomain(): BlogPost = BlogPost(
    id = id,
    title = title,
    excerpt = excerpt,
    coverUrl = coverUrl,
    permalink = permalink,
    publishTime = publishTime,
)

fun BlogPost.toEntity(index: Int): BlogPostEntity = BlogPostEntity(
    id = id,
    title = title,
    excerpt = excerpt,
    coverUrl = coverUrl,
    permalink = permalink,
    publishTime = publishTime,
    sortIndex = index,
)
