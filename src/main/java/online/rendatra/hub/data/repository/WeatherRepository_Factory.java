/*
 * Creates WeatherRepository instances from an OkHttp client provider and a context provider. Both
 * are resolved only when get is called and are then passed to newInstance, which calls the
 * repository constructor.
 */
package online.rendatra.hub.data.repository;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import okhttp3.OkHttpClient;

public final class WeatherRepository_Factory implements Factory<WeatherRepository> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Context> contextProvider;

  public WeatherRepository_Factory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Context> contextProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public WeatherRepository get() {
    // The client comes before the context here, the reverse of the other repository factories, to
    // match WeatherRepository's constructor. Swapping them would not compile, since the two types
    // differ.
    return newInstance(okHttpClientProvider.get(), contextProvider.get());
  }

  public static WeatherRepository_Factory create(javax.inject.Provider<OkHttpClient> okHttpClientProvider,
      javax.inject.Provider<Context> contextProvider) {
    // Both javax.inject providers are wrapped with Providers.asDaggerProvider before they are
    // stored, so the fields keep Dagger's Provider type.
    return new WeatherRepository_Factory(Providers.asDaggerProvider(okHttpClientProvider), Providers.asDaggerProvider(contextProvider));
  }

  public static WeatherRepository_Factory create(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Context> contextProvider) {
    return new WeatherRepository_Factory(okHttpClientProvider, contextProvider);
  }

  public static WeatherRepository newInstance(OkHttpClient okHttpClient, Context context) {
    return new WeatherRepository(okHttpClient, context);
  }
}
