/*
 * Pure helpers for the memo editor. Two of them decide between auto-detected and user-picked
 * weather strings. The others delete camera photo files in a directory by comparing file names
 * with the last path segment of URI strings, keeping active ones or removing submitted ones.
 */
package online.rendatra.hub.ui.memos

import java.io.File

/**
 * Keeps the current selection once the user has touched the weather or when auto-detection
 * returned blank. Otherwise the new auto value replaces it.
 */
fun resolveDiaryWeatherState(
    currentSelected: String,
    incomingAutoWeather: String,
    weatherManuallyTouched: Boolean
): String = if (weatherManuallyTouched || incomingAutoWeather.isBlank()) currentSelected else incomingAutoWeather

/**
 * Replaces only the text after the first " · ", so "Mon · Sunny" with "Rain" gives "Mon · Rain".
 * Without a separator the manual item stands alone.
 */
fun applyManualWeatherSelection(
    currentWeather: String,
    manualItem: String
): String = if (currentWeather.contains(" · ")) {
    "${currentWeather.substringBefore(" · ")} · $manualItem"
} else {
    manualItem
}

fun extractUriFileName(uriString: String): String? {
    return uriString
        .substringBefore('?')
        .substringBefore('#')
        .substringAfterLast('/')
        .takeIf { it.isNotBlank() }
}

fun cleanupUnusedCameraPhotos(cameraDir: File, activeUriStrings: Set<String>) {
    if (!cameraDir.exists() || !cameraDir.isDirectory) return
    
    // Matching is by bare file name, so an active URI pointing anywhere protects a same-named file
    // in this directory.
    val activeFileNames = activeUriStrings.mapNotNull(::extractUriFileName).toSet()
    
    try {
        cameraDir.listFiles()?.forEach { file ->
            if (file.isFile && file.name !in activeFileNames) {
                file.delete()
            }
        }
    } catch (e: Exception) {
        // Ignore failures during automatic cleanup
    }
}

fun deleteSubmittedCameraPhotos(cameraDir: File, submittedUriStrings: List<String>) {
    if (!cameraDir.exists() || !cameraDir.isDirectory) return

    val submittedFileNames = submittedUriStrings.mapNotNull(::extractUriFileName).toSet()
    // With no names to match, nothing could be deleted, so the directory is not listed.
    if (submittedFileNames.isEmpty()) return

    try {
        cameraDir.listFiles()?.forEach { file ->
            if (file.isFile && file.name in submittedFileNames) {
                file.delete()
            }
        }
    } catch (e: Exception) {
        // Ignore failures during cleanup
    }
}
