/*
 * Sets the app's version name, its version code and a User-Agent (built from the version name and
 * the Android SDK level) on every request passing through, then forwards it.
 */
package online.rendatra.hub.core.network

import android.os.Build
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.Response
import online.rendatra.hub.BuildConfig

@Singleton
class AppVersionInterceptor @Inject constructor() : Interceptor {
    @Throws(IOException::class, CloneNotSupportedException::class, InterruptedException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // header() replaces any value of the same name already on the request, so none of these
        // three headers is ever sent twice.
        val newRequest = request.newBuilder()
            .header("X-App-Version", BuildConfig.VERSION_NAME)
            .header("X-App-Version-Code", BuildConfig.VERSION_CODE.toString())
            .header("User-Agent", "PersonalHub/${BuildConfig.VERSION_NAME} (Android; SDK ${Build.VERSION.SDK_INT})")
            .build()
        return chain.proceed(newRequest)
    }
}
