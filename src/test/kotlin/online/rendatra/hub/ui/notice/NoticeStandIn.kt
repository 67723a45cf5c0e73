/*
 * Posts a notice to the notice API as an admin would, sending a hand-built JSON body with the
 * admin token header. Tests call publish to seed notices, and any reply other than 200 fails the
 * test.
 */
package online.rendatra.hub.ui.notice

import java.net.HttpURLConnection
import java.net.URL

/** Test setup through the stand-in proxy (JVM proxy settings): reset it and publish as an admin would. */
object NoticeStandIn {
    fun publish(title: String, type: String, frequency: String, actionUrl: String, priority: Int = 100, minVersionCode: Int? = null) {
        val conn = URL("https://api.notice-hub.example/api/notice").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("X-Notice-Token", "stand-in-admin-token")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use {
            // A null minVersionCode is interpolated as the bare word null, so the JSON carries a
            // null instead of a number.
            it.write("""{"title":"$title","content":"正文","type":"$type","frequency":"$frequency","actionText":"前往日记页","actionUrl":"$actionUrl","priority":$priority,"minVersionCode":$minVersionCode}""".toByteArray())
        }
        check(conn.responseCode == 200) { "publish failed: ${conn.responseCode}" }
    }
}
