/*
 * Builds a one-line current-weather string for display and caches it in SharedPreferences.
 * fetchCurrentWeather returns the cached string while it is under 15 minutes old, unless the
 * caller forces a refresh. Otherwise it locates the device, falling back to IP geolocation, then
 * tries Open-Meteo with those coordinates, then wttr.in, then any stale cache, then a fixed
 * string. Each successful fetch goes through saveCache, which also stamps the save time that the
 * freshness check reads. saveWeather lets callers write the cache directly, and
 * getFormattedTodayDate formats today's date in Chinese.
 */
package online.rendatra.hub.data.repository

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import online.rendatra.hub.core.util.LocationHelper
import org.json.JSONObject

/**
 * Singleton implementation of WeatherProvider, so every injection point shares one preferences
 * handle and one cache.
 */
@Singleton
class WeatherRepository @Inject constructor(
    private val okHttpClient: OkHttpClient,
    @ApplicationContext private val context: Context
) : WeatherProvider {

    companion object {
        private const val KEY_CACHED_WEATHER = "cached_weather"
        private const val KEY_CACHE_DATE = "cache_date"
        private const val KEY_CACHE_TIMESTAMP = "cache_timestamp"
        /**
         * 15 × 60 × 1000 = 900,000 ms, compared against the timestamp written by saveCache.
         */
        private const val REALTIME_CACHE_EXPIRATION_MS = 15 * 60 * 1000L // 15 分钟缓存
        
        // 默认天气列表
        val DEFAULT_WEATHER_LIST = listOf(
            "☀️ 晴", "⛅ 多云", "☁️ 阴", "🌧️ 小雨", 
            "⛈️ 雷雨", "❄️ 雪", "💨 刮风", "🌫️ 雾"
        )

        /**
         * wttr.in 天气查询，有经纬度时按经纬度查询，否则由服务端按请求 IP 定位。
         */
        internal fun fetchWttrWeather(
            client: OkHttpClient,
            lat: Double?,
            lon: Double?,
            cityName: String?,
            wttrBaseUrl: String = "https://wttr.in"
        ): String? {
            // Any network, timeout or parsing exception is swallowed and ends in the null return
            // below.
            try {
                val base = wttrBaseUrl.trimEnd('/')
                val url = if (lat != null && lon != null) {
                    // Locale.US keeps a dot as the decimal separator, and %.2f rounds the
                    // coordinates, e.g. 31.2304, 121.4737 becomes "31.23,121.47". The doubled %%
                    // survives String.format as single % format tokens, while the no-coordinate
                    // branch is not formatted and so uses single % directly.
                    String.format(Locale.US, "$base/%.2f,%.2f?format=%%c+%%C+%%t&lang=zh-cn", lat, lon)
                } else {
                    "$base/?format=%c+%C+%t&lang=zh-cn"
                }

                client.newCall(
                    Request.Builder().url(url)
                        .header("User-Agent", "curl/8.0 (LiuKoushuiHub-Android)")
                        .build()
                ).execute().use { response ->
                    if (!response.isSuccessful) return null

                    // A missing body becomes an empty string, which the blank check then rejects.
                    val body = response.body?.string()?.trim() ?: ""
                    // HTML pages and any body containing "error" in any case are treated as
                    // failures rather than weather text.
                    if (body.isBlank() ||
                        body.contains("<html", ignoreCase = true) ||
                        body.contains("error", ignoreCase = true)
                    ) return null

                    var weatherText = sanitizeWttrText(body)
                    if (weatherText.isBlank()) return null

                    // The city prefix is added only after sanitizing, so translation never touches
                    // the city name.
                    if (!cityName.isNullOrBlank()) {
                        weatherText = "📍 $cityName · $weatherText"
                    }
                    return weatherText
                }
            } catch (_: Exception) {
            }
            return null
        }

        /**
         * 压缩空白、替换图标，并把英文天气描述翻译为中文
         */
        private fun sanitizeWttrText(raw: String): String {
            // Collapses runs of whitespace to single spaces and drops every '+', so "+18°C"
            // becomes "18°C".
            var text = raw.replace(Regex("\\s+"), " ")
                .replace("✨", "⛅")
                .replace("+", "")
                .trim()
            val translations = mapOf(
                "Sunny" to "晴",
                "Clear" to "晴",
                "Partly cloudy" to "多云",
                "Cloudy" to "阴",
                "Overcast" to "阴",
                "Mist" to "薄雾",
                "Fog" to "雾",
                "Smoky haze" to "霾",
                "Haze" to "霾",
                "Patchy light rain" to "小雨",
                "Light rain" to "小雨",
                "Moderate rain" to "中雨",
                "Heavy rain" to "大雨",
                "Thundery outbreaks possible" to "雷阵雨",
                "Patchy rain nearby" to "局部小雨",
                "Light snow" to "小雪",
                "Moderate snow" to "中雪",
                "Heavy snow" to "大雪"
            )
            // mapOf keeps insertion order, so longer phrases are replaced first. "Partly cloudy"
            // becomes "多云" before the plain "Cloudy" rule could turn it into "Partly 阴", and the
            // same holds for "Patchy light rain" and "Smoky haze".
            for ((english, chinese) in translations) {
                text = text.replace(english, chinese, ignoreCase = true)
            }
            return text
        }
    }

    /**
     * Private preferences file, opened once when the singleton is constructed.
     */
    private val prefs = context.getSharedPreferences("weather_cache", Context.MODE_PRIVATE)

    fun hasLocationPermission(): Boolean = LocationHelper.hasLocationPermission(context)

    /**
     * 格式化今日日期显示
     */
    override fun getFormattedTodayDate(): String {
        // Produces the year, two-digit month and two-digit day with Chinese unit characters,
        // followed by the full Chinese weekday name.
        return LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy年MM月dd日 EEEE", Locale.CHINESE))
    }

    /**
     * 获取实时天气。
     * 数据源优先级：
     * 1. Open-Meteo API（使用 WMO weather code，只需经纬度）
     * 2. wttr.in（备用）
     */
    override suspend fun fetchCurrentWeather(forceRefresh: Boolean): String = withContext(Dispatchers.IO) {
        // ISO yyyy-MM-dd string, used only as the date written with a new cache entry.
        val todayStr = LocalDate.now().toString()
        val cachedWeather = prefs.getString(KEY_CACHED_WEATHER, null)
        val cachedTimestamp = prefs.getLong(KEY_CACHE_TIMESTAMP, 0L)

        // ── 1. 缓存判定 ──
        if (!forceRefresh && !cachedWeather.isNullOrBlank()) {
            // A missing timestamp defaults to 0, so an entry without one always counts as expired.
            // If the entry was saved 10 minutes ago, 600,000 < 900,000 and the cache is returned.
            // A clock set backwards gives a negative difference, which also counts as fresh.
            val isExpiredRealtime = System.currentTimeMillis() - cachedTimestamp >= REALTIME_CACHE_EXPIRATION_MS
            if (!isExpiredRealtime) return@withContext cachedWeather
        }

        // ── 2. 构建超时客户端 ──
        fun buildWeatherClient() = okHttpClient.newBuilder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .build()

        // Derived from the injected client, so it shares that client's configuration, but it caps
        // connect and read at 4 seconds each. This bounds every request in the chain below.
        val weatherClient = buildWeatherClient()

        // ── 3. 定位：设备定位优先，IP 地理定位兜底 ──
        var latitude: Double? = null
        var longitude: Double? = null
        var cityName: String? = null

        // Device location wins when available, including its city name.
        val loc = LocationHelper.getCurrentLocation(context)
        if (loc != null) {
            latitude = loc.latitude
            longitude = loc.longitude
            cityName = loc.cityName
        }

        // 设备定位失败时，用 IP 地理定位兜底
        if (latitude == null || longitude == null) {
            // Runs only when the device gave no coordinates. The IP city fills cityName only if it
            // is still blank.
            val ipGeo = fetchIpGeolocation(weatherClient)
            if (ipGeo != null) {
                latitude = ipGeo.latitude
                longitude = ipGeo.longitude
                if (cityName.isNullOrBlank()) cityName = ipGeo.city
            }
        }

        // ── 4. 数据源链 ──
        // 4a. Open-Meteo：需要经纬度
        if (latitude != null && longitude != null) {
            // Open-Meteo is tried only with both coordinates present, and its success is cached
            // and returned at once.
            val openMeteoWeather = fetchOpenMeteoWeather(weatherClient, latitude, longitude, cityName)
            if (openMeteoWeather != null) {
                saveCache(openMeteoWeather, todayStr)
                return@withContext openMeteoWeather
            }
        }

        // 4b. wttr.in 备用：可传经纬度，缺省时按请求 IP 定位
        val wttrWeather = fetchWttrWeather(weatherClient, latitude, longitude, cityName)
        // wttr.in also accepts null coordinates and then locates by request IP. If it fails too,
        // the stale cached string is preferred over the fixed fallback.
        if (wttrWeather != null) {
            saveCache(wttrWeather, todayStr)
            return@withContext wttrWeather
        }

        // 4c. 有旧的缓存先用旧的
        if (!cachedWeather.isNullOrBlank()) return@withContext cachedWeather

        // 4d. 最后才用默认提示
        return@withContext "\u2600\uFE0F \u6674"
    }

    /**
     * IP 地理定位结果：经纬度 + 城市名。
     */
    private data class IpGeoResult(val latitude: Double, val longitude: Double, val city: String?)

    /**
     * Tries two IP services in order and returns the first result that has both coordinates. Each
     * service's failures are caught separately, so the second still runs, and null means both
     * failed.
     */
    private fun fetchIpGeolocation(client: OkHttpClient): IpGeoResult? {
        // 先试 ipwho.is（请求中文城市名）
        try {
            client.newCall(
                Request.Builder().url("https://ipwho.is/?lang=zh-CN")
                    .header("User-Agent", "LiuKoushuiHub-Android/1.0")
                    .build()
            ).execute().use { response ->
                if (response.isSuccessful) {
                    // A null body becomes "", and JSONObject("") throws, which is caught and moves
                    // on to the next service.
                    val json = JSONObject(response.body?.string() ?: "")
                    // This service reports failure through its success flag, so a 200 response
                    // without it is ignored.
                    if (json.optBoolean("success", false)) {
                        val lat = json.optDouble("latitude", Double.NaN)
                        val lon = json.optDouble("longitude", Double.NaN)
                        // Falls back to the region name when no city is given; both blank gives
                        // null.
                        val city = json.optString("city").takeIf { it.isNotBlank() }
                            ?: json.optString("region").takeIf { it.isNotBlank() }
                        // NaN is the default for a missing or non-numeric coordinate, so it marks
                        // an unusable response.
                        if (!lat.isNaN() && !lon.isNaN()) {
                            return IpGeoResult(lat, lon, city)
                        }
                    }
                }
            }
        } catch (_: Exception) { /* 继续尝试下一个 */ }

        // 再试 ipapi.co
        try {
            client.newCall(
                Request.Builder().url("https://ipapi.co/json/")
                    .header("User-Agent", "LiuKoushuiHub-Android/1.0")
                    .build()
            ).execute().use { response ->
                if (response.isSuccessful) {
                    // Same parsing as above, but without a success flag and without a region
                    // fallback.
                    val json = JSONObject(response.body?.string() ?: "")
                    val lat = json.optDouble("latitude", Double.NaN)
                    val lon = json.optDouble("longitude", Double.NaN)
                    val city = json.optString("city").takeIf { it.isNotBlank() }
                    if (!lat.isNaN() && !lon.isNaN()) {
                        return IpGeoResult(lat, lon, city)
                    }
                }
            }
        } catch (_: Exception) { }

        return null
    }

    /**
     * Open-Meteo 天气 API，返回 WMO weather code。
     */
    private fun fetchOpenMeteoWeather(
        client: OkHttpClient,
        lat: Double, lon: Double,
        cityName: String?
    ): String? {
        try {
            // Coordinates are sent with four decimals in Locale.US form, requesting current
            // temperature, humidity and weather code. timezone=auto lets the service choose the
            // local zone.
            val url = "https://api.open-meteo.com/v1/forecast" +
                "?latitude=${String.format(Locale.US, "%.4f", lat)}" +
                "&longitude=${String.format(Locale.US, "%.4f", lon)}" +
                "&current=temperature_2m,relative_humidity_2m,weather_code" +
                "&timezone=auto"

            client.newCall(
                Request.Builder().url(url)
                    .header("User-Agent", "LiuKoushuiHub-Android/1.0")
                    .build()
            ).execute().use { response ->
                if (!response.isSuccessful) return null

                val json = JSONObject(response.body?.string() ?: "")
                // A response without the "current" object is treated as a failure.
                val current = json.optJSONObject("current") ?: return null

                val temp = current.optDouble("temperature_2m", Double.NaN)
                // -1 is a sentinel for a missing code, since WMO codes are non-negative.
                val weatherCode = current.optInt("weather_code", -1)

                if (temp.isNaN() || weatherCode < 0) return null

                // WMO weather code → 中文描述 + emoji
                val (icon, condition) = parseWmoWeather(weatherCode)
                // roundToInt rounds ties upward, e.g. code 61 and 18.5 give "🌧️ 小雨 19°C". Humidity
                // is requested but never read.
                var weatherText = "$icon $condition ${temp.roundToInt()}°C"

                // 有了城市名就拼在前面
                if (!cityName.isNullOrBlank()) {
                    weatherText = "📍 $cityName · $weatherText"
                }
                return weatherText
            }
        } catch (_: Exception) {
        }
        return null
    }

    /**
     * WMO 天气代码 → (emoji, 中文描述)
     */
    private fun parseWmoWeather(code: Int): Pair<String, String> = when (code) {
        // Unlisted codes, such as 4 or 100, fall through to the partly-cloudy pair rather than
        // failing.
        0 -> Pair("☀️", "晴")
        1 -> Pair("🌤️", "晴间多云")
        2 -> Pair("⛅", "多云")
        3 -> Pair("☁️", "阴")
        45, 48 -> Pair("🌫️", "雾")
        51, 53, 55 -> Pair("🌧️", "毛毛雨")
        56, 57 -> Pair("🌧️", "冻雨")
        61 -> Pair("🌧️", "小雨")
        63 -> Pair("🌧️", "中雨")
        65 -> Pair("🌧️", "大雨")
        66, 67 -> Pair("🌨️", "冻雨")
        71 -> Pair("🌨️", "小雪")
        73 -> Pair("🌨️", "中雪")
        75 -> Pair("❄️", "大雪")
        77 -> Pair("❄️", "冰粒")
        80 -> Pair("🌧️", "阵雨")
        81 -> Pair("🌧️", "强阵雨")
        82 -> Pair("⛈️", "特大暴雨")
        85 -> Pair("🌨️", "阵雪")
        86 -> Pair("❄️", "大阵雪")
        95 -> Pair("⛈️", "雷阵雨")
        96, 99 -> Pair("⛈️", "雷雨伴冰雹")
        else -> Pair("⛅", "多云")
    }

    /**
     * 保存缓存的辅助方法
     */
    private fun saveCache(weather: String, todayStr: String) {
        // apply writes asynchronously, and the new timestamp restarts the 15-minute freshness
        // window.
        prefs.edit()
            .putString(KEY_CACHED_WEATHER, weather)
            .putLong(KEY_CACHE_TIMESTAMP, System.currentTimeMillis())
            .putString(KEY_CACHE_DATE, todayStr)
            .apply()
    }

    /**
     * 主动保存一段天气到缓存中
     */
    fun saveWeather(weather: String) {
        // Stamped with today's date and the current time, so a manually saved string is served as
        // fresh for the next 15 minutes.
        val todayStr = LocalDate.now().toString()
        saveCache(weather, todayStr)
    }
}
