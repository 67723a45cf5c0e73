/*
 * Creates OfflineSyncWorker objects by combining two values the caller supplies on each call, an
 * application Context and WorkManager WorkerParameters, with an OfflineSyncEngine taken from a
 * stored provider. Because get() needs those runtime arguments, the class does not implement
 * Factory and cannot serve as a no-argument provider.
 */
package online.rendatra.hub.core.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.Provider;
import dagger.internal.Providers;

public final class OfflineSyncWorker_Factory {
  private final Provider<OfflineSyncEngine> syncEngineProvider;

  public OfflineSyncWorker_Factory(Provider<OfflineSyncEngine> syncEngineProvider) {
    this.syncEngineProvider = syncEngineProvider;
  }

  /**
   * The engine is fetched from the provider on every call, so workers share one engine only if
   * that provider returns the same instance.
   */
  public OfflineSyncWorker get(Context appContext, WorkerParameters params) {
    return newInstance(appContext, params, syncEngineProvider.get());
  }

  public static OfflineSyncWorker_Factory create(
      javax.inject.Provider<OfflineSyncEngine> syncEngineProvider) {
    return new OfflineSyncWorker_Factory(Providers.asDaggerProvider(syncEngineProvider));
  }

  public static OfflineSyncWorker_Factory create(Provider<OfflineSyncEngine> syncEngineProvider) {
    return new OfflineSyncWorker_Factory(syncEngineProvider);
  }

  public static OfflineSyncWorker newInstance(Context appContext, WorkerParameters params,
      OfflineSyncEngine syncEngine) {
    return new OfflineSyncWorker(appContext, params, syncEngine);
  }
}
