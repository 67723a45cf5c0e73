/*
 * Produces UpdateRepository instances from providers of the context, an OkHttp client and a
 * kotlinx.serialization Json instance. The create overloads and the constructor store the
 * providers. get resolves all three and passes them to newInstance, which calls the repository
 * constructor.
 */
package online.rendatra.hub.data.repository;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

public final class UpdateRepository_Factory implements Factory<UpdateRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Json> jsonProvider;

  public UpdateRepository_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider, Provider<Json> jsonProvider) {
    this.contextProvider = contextProvider;
    this.okHttpClientProvider = okHttpClientProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public UpdateRepository get() {
    // Providers are resolved on every call, so each get yields a new repository built from
    // whatever the three providers return at that moment.
    return newInstance(contextProvider.get(), okHttpClientProvider.get(), jsonProvider.get());
  }

  public static UpdateRepository_Factory create(javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<OkHttpClient> okHttpClientProvider,
      javax.inject.Provider<Json> jsonProvider) {
    // The javax.inject providers are adapted to Dagger's Provider type before they are stored.
    return new UpdateRepository_Factory(Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(okHttpClientProvider), Providers.asDaggerProvider(jsonProvider));
  }

  public static UpdateRepository_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider, Provider<Json> jsonProvider) {
    return new UpdateRepository_Factory(contextProvider, okHttpClientProvider, jsonProvider);
  }

  /**
   * Builds the repository directly from resolved dependencies without consulting any provider.
   */
  public static UpdateRepository newInstance(Context context, OkHttpClient okHttpClient,
      Json json) {
    return new UpdateRepository(context, okHttpClient, json);
  }
}
