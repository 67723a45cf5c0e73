package online.rendatra.hub.data.model

import online.rendatra.hub.core.util.DateTimeUtils

const val URGENT_TAG = "<!--urgent:1-->"

val SYNC_TAG_REGEX = Regex("<!--sync:[a-zA-Z0-9_-]+-->")
/**
 * Matches a line holding only a sync tag, plus its line break, so removing it leaves no blank
 * line; the bare tag regex then removes tags embedded in other text.
 */
private val SYNC_TAG_LINE_REGEX = Regex("""(?m)^[ \t]*<!--sync:[a-zA-Z0-9_-]+-->[ \t]*\r?\n?""")
private val URGENT_TAG_REGEX = Regex("""<!--urgent:[01]-->""")
private val URGENT_TAG_LINE_REGEX = Regex("""(?m)^[ \t]*<!--urgent:[01]-->[ \t]*\r?\n?""")
/**
 * Older marker form: it is recognised and removed like the tag, but never written.
 */
private val LEGACY_URGENT_MARKER_REGEX = Regex("""\[(?:🚨)?强提醒]""")

fun hasUrgentMarker(raw: String?): Boolean {
    if (raw.isNullOrEmpty()) return false
    return raw.contains(URGENT_TAG) || LEGACY_URGENT_MARKER_REGEX.containsMatchIn(raw)
}

/**
 * Output order is content, then the urgent tag if set, then the sync tag last. For example, raw
 * "a\n<!--sync:x-->" with isUrgent=true gives "a\n<!--urgent:1-->\n<!--sync:x-->".
 */
fun syncUrgentMarker(raw: String, isUrgent: Boolean): String {
    val syncTag = extractSyncTag(raw)
    val withoutSync = SYNC_TAG_REGEX.replace(SYNC_TAG_LINE_REGEX.replace(raw, ""), "")
    val contentOnly = if (isUrgent) {
        if (hasUrgentMarker(withoutSync)) {
            withoutSync.trimEnd()
        } else {
            val trimmed = withoutSync.trimEnd()
            if (trimmed.isBlank()) URGENT_TAG else "$trimmed\n$URGENT_TAG"
        }
    } else {
        if (!URGENT_TAG_REGEX.containsMatchIn(withoutSync) &&
            !LEGACY_URGENT_MARKER_REGEX.containsMatchIn(withoutSync)
        ) {
            withoutSync.trimEnd()
        } else {
            withoutSync
                .replace(URGENT_TAG_LINE_REGEX, "")
                .replace(URGENT_TAG_REGEX, "")
                .replace(LEGACY_URGENT_MARKER_REGEX, "")
                .trimEnd()
        }
    }
    return when {
        syncTag != null ->
            if (contentOnly.isBlank()) syncTag else "$contentOnly\n$syncTag"
        // With no sync tag and no urgent marker requested or present, raw is returned untouched,
        // trailing whitespace included.
        isUrgent || URGENT_TAG_REGEX.containsMatchIn(raw) || LEGACY_URGENT_MARKER_REGEX.containsMatchIn(raw) ->
            contentOnly
        else -> raw
    }
}

/**
 * Only the first sync tag is returned; null, empty or tagless input yields null.
 */
fun extractSyncTag(raw: String?): String? {
    if (raw.isNullOrEmpty()) return null
    return SYNC_TAG_REGEX.find(raw)?.value
}

/**
 * newContent is returned as is when the old text has no tag or newContent already has one, so the
 * tag is never duplicated.
 */
fun preserveOrAppendSyncTag(newContent: String, existingContent: String?): String {
    val existingTag = extractSyncTag(existingContent) ?: return newContent

    if (SYNC_TAG_REGEX.containsMatchIn(newContent)) return newContent

    return if (newContent.isBlank()) existingTag
    else "$newContent\n$existingTag"
}

fun stripSyncTag(raw: String): String {
    // When neither tag is present, this fast path returns raw without trimming; legacy markers are
    // never removed here.
    if (!SYNC_TAG_REGEX.containsMatchIn(raw) && !URGENT_TAG_REGEX.containsMatchIn(raw)) return raw
    return SYNC_TAG_REGEX.replace(SYNC_TAG_LINE_REGEX.replace(raw, ""), "")
        .replace(URGENT_TAG_LINE_REGEX, "")
        .replace(URGENT_TAG_REGEX, "")
        .trimEnd()
}

val TodoItem.displayDescription: String
    get() = stripSyncTag(description)

/**
 * An unparseable id or priority becomes 0. dueDate keeps its original text when normalisation
 * returns null, and done is always false.
 */
fun PublicTodoItem.toDomain(): TodoItem {
    return TodoItem(
        id = id.toLongOrNull() ?: 0L,
        title = title,
        description = description ?: "",
        done = false,
        priority = priority?.toIntOrNull() ?: 0,
        dueDate = DateTimeUtils.normalizeIsoToUtc(dueDate) ?: dueDate,
        hexColor = hexColor ?: "",
        created = created,
        isUrgent = hasUrgentMarker(description)
    )
}

/**
 * Items sort undone first, then by higher priority, then by earlier due time with blank due dates
 * last, then by larger id.
 */
fun List<TodoItem>.sortedForDisplay(): List<TodoItem> {
    val undoneFirst = compareBy<TodoItem> { it.done }
    val priorityDescending = compareByDescending<TodoItem> { it.priority }
    val dueTimeAscendingWithNullLast = Comparator { left: TodoItem, right: TodoItem ->
        val leftMissingDue = if (left.dueDate.isNullOrBlank()) 1 else 0
        val rightMissingDue = if (right.dueDate.isNullOrBlank()) 1 else 0
        val missingDueCompare = leftMissingDue.compareTo(rightMissingDue)
        if (missingDueCompare != 0) {
            missingDueCompare
        } else {
            // Due text that fails to parse sorts after every parsed time but before blank ones,
            // and ties fall back to comparing the raw text.
            val leftDue = DateTimeUtils.parseIsoToEpochMillis(left.dueDate) ?: Long.MAX_VALUE
            val rightDue = DateTimeUtils.parseIsoToEpochMillis(right.dueDate) ?: Long.MAX_VALUE
            val dueTimeCompare = leftDue.compareTo(rightDue)
            if (dueTimeCompare != 0) {
                dueTimeCompare
            } else {
                val leftDueText = left.dueDate ?: ""
                val rightDueText = right.dueDate ?: ""
                leftDueText.compareTo(rightDueText)
            }
        }
    }
    val idDescending = compareByDescending<TodoItem> { it.id }

    return sortedWith(
        undoneFirst
            .then(priorityDescending)
            .then(dueTimeAscendingWithNullLast)
            .then(idDescending)
    )
}
