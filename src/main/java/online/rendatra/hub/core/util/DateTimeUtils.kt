/*
 * Converts between ISO 8601 timestamps and local display or input strings, using the system
 * default zone for every local conversion. Parsing tries Instant.parse first, then
 * OffsetDateTime.parse, and parseInstantOrNull shares that chain with the later methods. Deadline
 * text goes through parseDeadlineInput, which yields Empty, Valid with a UTC ISO_INSTANT string,
 * or Invalid. buildLocalDeadlineIso, normalizeIsoToUtc and parseIsoToEpochMillis all build on it.
 * Every method except formatIsoToLocal treats text starting with 0001-01-01 as no value.
 */
package online.rendatra.hub.core.util

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Time utility for UI formatting.
 */
object DateTimeUtils {
    
    /**
     * Both patterns render local wall-clock time; the date-only pattern is used whenever the time
     * is hidden.
     */
    private val DEFAULT_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    private val DATE_ONLY_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    
    fun formatIsoToLocal(isoString: String?, includeTime: Boolean = true): String {
        if (isoString.isNullOrBlank()) return ""
        
        val instant = try {
            // Try parsing as Instant (format with Z or offset)
            Instant.parse(isoString)
        } catch (e: Exception) {
            // If neither parser accepts the text, it is cut down textually instead of converted.
            // For an offset-less yyyy-MM-ddTHH:mm:ss value, T becomes a space, anything from Z on
            // is dropped, and the first 16 characters (10 for date only) are returned in the
            // input's own clock.
            try {
                // Try parsing as OffsetDateTime then to Instant (format with +08:00)
                OffsetDateTime.parse(isoString).toInstant()
            } catch (e2: Exception) {
                // Fallback: try simple string replacement
                return isoString.replace("T", " ").substringBefore("Z").take(if (includeTime) 16 else 10)
            }
        }

        return try {
            val localDateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault())
            if (includeTime) localDateTime.format(DEFAULT_FORMATTER) else localDateTime.format(DATE_ONLY_FORMATTER)
        } catch (e: Exception) {
            isoString.replace("T", " ").substringBefore("Z").take(if (includeTime) 16 else 10)
        }
    }

    fun formatTodoDueDate(isoString: String?, showTimeIfPresent: Boolean = true): String {
        // Null, blank and 0001-01-01 inputs all show as an empty string.
        if (isoString.isNullOrBlank() || isoString.startsWith("0001-01-01")) return ""
        
        val instant = try {
            Instant.parse(isoString)
        } catch (e: Exception) {
            try {
                OffsetDateTime.parse(isoString).toInstant()
            } catch (e2: Exception) {
                 // Unparseable text falls through to the textual fallback of formatIsoToLocal,
                 // always without time.
                 return formatIsoToLocal(isoString, includeTime = false)
            }
        }

        return try {
            val localDateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault())
            // Heuristic: if time is 23:59:59, it's likely a "Date Only" selection from our UI
            val isDefaultTime = localDateTime.hour == 23 && localDateTime.minute == 59 && (localDateTime.second == 59 || localDateTime.second == 0)
            
            // A local time of 23:59:59 or 23:59:00 is shown date-only even when times are wanted.
            // parseDeadlineInput stores a bare date as 23:59:59, so such a value comes back as a
            // plain date, but a deadline really set at 23:59 also loses its time.
            if (showTimeIfPresent && !isDefaultTime) {
                localDateTime.format(DEFAULT_FORMATTER)
            } else {
                localDateTime.format(DATE_ONLY_FORMATTER)
            }
        } catch (e: Exception) {
            formatIsoToLocal(isoString, includeTime = false)
        }
    }

    /**
     * Only a Valid parse yields a string; Empty and Invalid both become null.
     */
    fun buildLocalDeadlineIso(dateStr: String?): String? {
        return (parseDeadlineInput(dateStr) as? DeadlineParseResult.Valid)?.utcIso
    }

    /**
     * Parse a raw ISO 8601 string to an Instant, supporting multiple formats
     * (`Z`-suffixed UTC, `+08:00` offset, etc.).
     */
    fun parseInstantOrNull(isoString: String?): Instant? {
        // Unlike the display methods, this trims the input before parsing.
        if (isoString.isNullOrBlank()) return null
        val clean = isoString.trim()
        if (clean.startsWith("0001-01-01")) return null
        return try {
            Instant.parse(clean)
        } catch (e: Exception) {
            try {
                OffsetDateTime.parse(clean).toInstant()
            } catch (e2: Exception) {
                null
            }
        }
    }

        /**
         * Text containing T is read as ISO; otherwise it must be a date, optionally followed by
         * whitespace and a time. Every Invalid result carries the trimmed input with a reason
         * text.
         */
        fun parseDeadlineInput(dateStr: String?): DeadlineParseResult {
                val clean = dateStr?.trim() ?: return DeadlineParseResult.Empty
                if (clean.isEmpty()) return DeadlineParseResult.Empty
                if (clean.startsWith("0001-01-01")) return DeadlineParseResult.Empty

                // Generic reason, used for any failure that has no more specific message.
                val strictTimeFallback = "\u622a\u6b62\u65f6\u95f4\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u4f7f\u7528 YYYY-MM-DD HH:mm"

                if (clean.contains("T")) {
                    val instant = parseInstantOrNull(clean)
                    if (instant != null) {
                        return DeadlineParseResult.Valid(DateTimeFormatter.ISO_INSTANT.format(instant))
                    }

                    // A T-form with no zone or offset, such as yyyy-MM-ddTHH:mm, is read as
                    // wall-clock time in the system zone.
                    return try {
                        val localInstant = LocalDateTime.parse(clean)
                            .atZone(ZoneId.systemDefault())
                            .toInstant()
                        DeadlineParseResult.Valid(DateTimeFormatter.ISO_INSTANT.format(localInstant))
                    } catch (e: Exception) {
                        DeadlineParseResult.Invalid(clean, strictTimeFallback)
                    }
                }

                return try {
                    // Splitting on runs of whitespace tolerates extra spaces between date and
                    // time; three or more parts are rejected.
                    val parts = clean.split(Regex("\\s+"))
                    val date: LocalDate
                    val time: LocalTime
                    when (parts.size) {
                        2 -> {
                            // Slashes are accepted as separators, but LocalDate.parse still needs
                            // a four-digit year and a two-digit month and day. A one-digit month
                            // therefore throws and ends in the generic Invalid.
                            date = LocalDate.parse(parts[0].replace("/", "-"))
                            val segs = parts[1].split(":")
                            time = when {
                                segs.size == 2 -> {
                                    val h = segs[0].toIntOrNull()
                                    val m = segs[1].toIntOrNull()
                                    // Hours and minutes are checked by range, not by width. For
                                    // example, 9:5 gives 09:05, while 24:00 or a non-number
                                    // returns the range reason.
                                    if (h == null || h !in 0..23 || m == null || m !in 0..59) {
                                        return DeadlineParseResult.Invalid(clean, "\u5c0f\u65f6\u6216\u5206\u949f\u8d85\u51fa\u5408\u6cd5\u8303\u56f4 (00:00\u201323:59)")
                                    }
                                    LocalTime.of(h, m, 0)
                                }
                                // A seconds field is also accepted, with the same range check and
                                // reason text.
                                segs.size == 3 -> {
                                    val h = segs[0].toIntOrNull()
                                    val m = segs[1].toIntOrNull()
                                    val s = segs[2].toIntOrNull()
                                    if (h == null || h !in 0..23 || m == null || m !in 0..59 || s == null || s !in 0..59) {
                                        return DeadlineParseResult.Invalid(clean, "\u5c0f\u65f6\u6216\u5206\u949f\u8d85\u51fa\u5408\u6cd5\u8303\u56f4 (00:00\u201323:59)")
                                    }
                                    LocalTime.of(h, m, s)
                                }
                                else -> {
                                    return DeadlineParseResult.Invalid(clean, "\u65f6\u95f4\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u4f7f\u7528 HH:mm")
                                }
                            }
                        }
                        // A bare date means the end of that local day, which formatTodoDueDate
                        // recognises and shows without a time.
                        1 -> {
                            date = LocalDate.parse(parts[0].replace("/", "-"))
                            time = LocalTime.of(23, 59, 59)
                        }
                        else -> {
                            return DeadlineParseResult.Invalid(clean, strictTimeFallback)
                        }
                    }
                    // The local date-time is pinned to the system zone and then emitted in UTC
                    // with a Z suffix. In a zone at +08:00, 10:00 local becomes 02:00Z.
                    val instant = date.atTime(time)
                        .atZone(ZoneId.systemDefault())
                        .toInstant()
                    DeadlineParseResult.Valid(DateTimeFormatter.ISO_INSTANT.format(instant))
                } catch (e: Exception) {
                    DeadlineParseResult.Invalid(clean, strictTimeFallback)
                }
        }

        /**
         * Valid zoned ISO text is reformatted as UTC ISO_INSTANT. Any other text is parsed as a
         * local deadline, so null, empty, 0001-01-01 and invalid input all give null.
         */
        fun normalizeIsoToUtc(isoString: String?): String? {
                val clean = isoString?.trim() ?: return null
                if (clean.isEmpty()) return null
                if (clean.startsWith("0001-01-01")) return null

                val instant = parseInstantOrNull(clean)
                if (instant != null) {
                        return DateTimeFormatter.ISO_INSTANT.format(instant)
                }
                // Not a valid ISO string — treat as local-time input
                return buildLocalDeadlineIso(clean)
      }

            /**
             * Parse an ISO 8601 string or local-time string directly to epoch milliseconds.
             * Returns null when parsing fails.
             */
            fun parseIsoToEpochMillis(isoString: String?): Long? {
                // Zoned ISO input converts directly. Otherwise the text is parsed as a local
                // deadline, and the resulting UTC string is parsed back into an Instant.
                parseInstantOrNull(isoString)?.let { return it.toEpochMilli() }
                return buildLocalDeadlineIso(isoString)?.let { iso -> parseInstantOrNull(iso)?.toEpochMilli() }
            }

    /**
     * Empty covers absent input, Valid holds the UTC string, and Invalid keeps the input and a
     * reason for display.
     */
    sealed interface DeadlineParseResult {
        data object Empty : DeadlineParseResult
        data class Valid(val utcIso: String) : DeadlineParseResult
        data class Invalid(val rawInput: String, val reason: String) : DeadlineParseResult
    }
}
