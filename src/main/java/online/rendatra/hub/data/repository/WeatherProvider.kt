/*
 * Declares a suspending current-weather fetch and a date-text accessor, both returning strings.
 */
package online.rendatra.hub.data.repository

interface WeatherProvider {
    suspend fun fetchCurrentWeather(forceRefresh: Boolean = false): String
    fun getFormattedTodayDate(): String
}
