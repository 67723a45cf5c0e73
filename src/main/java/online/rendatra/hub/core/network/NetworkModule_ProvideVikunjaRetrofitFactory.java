/*
 * Builds the Retrofit instance for the Vikunja API on demand. It pulls an OkHttpClient, a Json
 * configuration and a TokenManager from their providers and hands them to
 * NetworkModule.provideVikunjaRetrofit. The two create overloads differ only in the provider type
 * they accept; the javax form is wrapped into Dagger's own Provider first.
 */
package online.rendatra.hub.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

import online.rendatra.hub.core.datastore.TokenManager;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideVikunjaRetrofitFactory implements Factory<Retrofit> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Json> jsonProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  public NetworkModule_ProvideVikunjaRetrofitFactory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Json> jsonProvider, Provider<TokenManager> tokenManagerProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.jsonProvider = jsonProvider;
    this.tokenManagerProvider = tokenManagerProvider;
  }

  /**
   * Each call resolves all three dependencies anew and calls the module again. Nothing is cached
   * here, so any single-instance behaviour has to come from whatever wraps this factory.
   */
  @Override
  public Retrofit get() {
    return provideVikunjaRetrofit(okHttpClientProvider.get(), jsonProvider.get(), tokenManagerProvider.get());
  }

  public static NetworkModule_ProvideVikunjaRetrofitFactory create(
      javax.inject.Provider<OkHttpClient> okHttpClientProvider,
      javax.inject.Provider<Json> jsonProvider, javax.inject.Provider<TokenManager> tokenManagerProvider) {
    return new NetworkModule_ProvideVikunjaRetrofitFactory(Providers.asDaggerProvider(okHttpClientProvider), Providers.asDaggerProvider(jsonProvider), Providers.asDaggerProvider(tokenManagerProvider));
  }

  public static NetworkModule_ProvideVikunjaRetrofitFactory create(
      Provider<OkHttpClient> okHttpClientProvider, Provider<Json> jsonProvider,
      Provider<TokenManager> tokenManagerProvider) {
    return new NetworkModule_ProvideVikunjaRetrofitFactory(okHttpClientProvider, jsonProvider, tokenManagerProvider);
  }

  /**
   * If the module method returns null, checkNotNullFromProvides throws a NullPointerException
   * instead of passing the null on.
   */
  public static Retrofit provideVikunjaRetrofit(OkHttpClient okHttpClient, Json json,
      TokenManager tokenManager) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideVikunjaRetrofit(okHttpClient, json, tokenManager));
  }
}
