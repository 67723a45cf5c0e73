/*
 * Serializable model of one post item in which only spec is required, while metadata, status and
 * their fields default to null, empty or zero when absent.
 */
package online.rendatra.hub.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HaloPostItem(
    val metadata: PostMetadata? = null,
    val spec: PostSpec,
    val status: PostStatus? = null
) {
    @Serializable
    data class PostMetadata(
        val name: String = "",
        val creationTimestamp: String? = null
    )

    /**
     * title has no default, so decoding a spec that lacks it fails, while slug and pinned become
     * empty and false.
     */
    @Serializable
    data class PostSpec(
        val title: String,
        val slug: String = "",
        val cover: String? = null,
        val publishTime: String? = null,
        val pinned: Boolean = false
    )

    @Serializable
    data class PostStatus(
        val excerpt: String? = null,
        val permalink: String? = null,
        val commentsCount: Long = 0
    )
}

fun HaloPostItem.toDomain(): BlogPost = BlogPost(
    id = metadata?.name?.takeIf { it.isNotBlank() } ?: spec.slug,
    title = spec.title,
    excerpt = status?.excerpt ?: "",
    coverUrl = spec.cover?.takeIf { it.isNotBlank() },
    permalink = status?.permalink,
    publishTime = spec.publishTime ?: metadata?.creationTimestamp,
)
