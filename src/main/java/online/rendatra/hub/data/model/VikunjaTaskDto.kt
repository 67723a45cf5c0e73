package online.rendatra.hub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let a payload that carries only a title decode; title has no default, so its absence
 * fails decoding. Snake-case keys are mapped explicitly.
 */
@Serializable
data class VikunjaTaskDto(
    val id: Long = 0,
    val title: String,
    val description: String = "",
    val done: Boolean = false,
    val priority: Int = 0,
    @SerialName("due_date")
    val dueDate: String? = null,
    @SerialName("hex_color")
    val hexColor: String = "",
    val created: String? = null,
)
