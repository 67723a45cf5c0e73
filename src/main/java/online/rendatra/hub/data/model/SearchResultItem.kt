/*
 * One search hit with its type; the date and action URL default to null.
 */
package online.rendatra.hub.data.model

data class SearchResultItem(
    val id: String,
    val type: SearchResultType,
    val title: String,
    val snippet: String,
    val dateOrExtra: String? = null,
    val actionUrl: String? = null,
)
