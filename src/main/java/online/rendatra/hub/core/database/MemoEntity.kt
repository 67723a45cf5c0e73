/*
 * Room row for one memo, keyed by name; MemoDao treats a null or blank creator as a local memo,
 * and any other creator as remote.
 */
package online.rendatra.hub.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "memos")
data class MemoEntity(
    @PrimaryKey val name: String,
    val content: String,
    val visibility: String,
    val pinned: Boolean,
    val createTime: String?,
    val updateTime: String?,
    val tagsString: String,
    val attachmentsJson: String = "",
    val creator: String? = null,
    val creatorName: String? = null,
)
