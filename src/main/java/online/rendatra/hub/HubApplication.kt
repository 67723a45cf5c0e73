/*
 * The process root: the Hilt graph, WorkManager built with HiltWorkerFactory (the @HiltWorker
 * workers need it), and Coil's image loader on the app's shared OkHttpClient, so memo attachments
 * and blog images load through the same interceptors (and tokens) as the API calls.
 */
package online.rendatra.hub

import android.app.Application
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import okhttp3.OkHttpClient
import online.rendatra.hub.core.notification.TodoNotificationHelper

@HiltAndroidApp(Application::class)
class HubApplication : Hilt_HubApplication(), Configuration.Provider, SingletonImageLoader.Factory {
    @Inject lateinit var workerFactory: HiltWorkerFactory

    @Inject lateinit var okHttpClient: OkHttpClient

    override fun onCreate() {
        super.onCreate()
        // Both reminder channels exist before any alarm can post to them.
        TodoNotificationHelper.createNotificationChannel(this)
        TodoNotificationHelper.createUrgentNotificationChannel(this)
        TodoNotificationHelper.refreshUndeliveredState(this)
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(workerFactory).build()

    override fun newImageLoader(context: PlatformContext): ImageLoader =
        ImageLoader.Builder(context)
            .components { add(OkHttpNetworkFetcherFactory(callFactory = { okHttpClient })) }
            .build()
}
