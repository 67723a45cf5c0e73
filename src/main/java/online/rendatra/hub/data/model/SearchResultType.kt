/*
 * Lists the three kinds of search hit that a SearchResultItem can carry.
 */
package online.rendatra.hub.data.model

enum class SearchResultType {
    MEMO,
    TODO,
    BLOG
}
