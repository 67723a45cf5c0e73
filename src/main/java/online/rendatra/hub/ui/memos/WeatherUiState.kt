/*
 * Immutable UI state; its defaults are an empty date, sunny, idle and no location permission.
 */
package online.rendatra.hub.ui.memos

data class WeatherUiState(
    val date: String = "",
    val weather: String = "☀️ 晴",
    val isFetching: Boolean = false,
    val hasLocationPermission: Boolean = false
)
