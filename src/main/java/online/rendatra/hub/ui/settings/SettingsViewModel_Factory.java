/*
 * Builds SettingsViewModel instances from four providers: a token manager, an update repository,
 * an OkHttp client and an application context. Each get() asks every provider once and passes the
 * four values, in constructor order, to newInstance, which calls the constructor. The two create
 * overloads differ only in whether the incoming providers must first be adapted to Dagger's
 * Provider type.
 */
package online.rendatra.hub.ui.settings;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import okhttp3.OkHttpClient;

import online.rendatra.hub.core.datastore.TokenManager;
import online.rendatra.hub.data.repository.UpdateRepository;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<UpdateRepository> updateRepositoryProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Context> appContextProvider;

  public SettingsViewModel_Factory(Provider<TokenManager> tokenManagerProvider,
      Provider<UpdateRepository> updateRepositoryProvider,
      Provider<OkHttpClient> okHttpClientProvider, Provider<Context> appContextProvider) {
    this.tokenManagerProvider = tokenManagerProvider;
    this.updateRepositoryProvider = updateRepositoryProvider;
    this.okHttpClientProvider = okHttpClientProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Providers are queried in field order, token manager first and context last.
    return newInstance(tokenManagerProvider.get(), updateRepositoryProvider.get(), okHttpClientProvider.get(), appContextProvider.get());
  }

  public static SettingsViewModel_Factory create(
      javax.inject.Provider<TokenManager> tokenManagerProvider,
      javax.inject.Provider<UpdateRepository> updateRepositoryProvider,
      javax.inject.Provider<OkHttpClient> okHttpClientProvider,
      javax.inject.Provider<Context> appContextProvider) {
    // Wraps each javax.inject provider with Providers.asDaggerProvider, keeping the same order as
    // the constructor parameters.
    return new SettingsViewModel_Factory(Providers.asDaggerProvider(tokenManagerProvider), Providers.asDaggerProvider(updateRepositoryProvider), Providers.asDaggerProvider(okHttpClientProvider), Providers.asDaggerProvider(appContextProvider));
  }

  public static SettingsViewModel_Factory create(Provider<TokenManager> tokenManagerProvider,
      Provider<UpdateRepository> updateRepositoryProvider,
      Provider<OkHttpClient> okHttpClientProvider, Provider<Context> appContextProvider) {
    // Dagger providers are stored as given, with no wrapping.
    return new SettingsViewModel_Factory(tokenManagerProvider, updateRepositoryProvider, okHttpClientProvider, appContextProvider);
  }

  /**
   * Constructs the view model straight from resolved values, so callers that already hold the
   * dependencies can skip the providers; get() also ends here.
   */
  public static SettingsViewModel newInstance(TokenManager tokenManager,
      UpdateRepository updateRepository, OkHttpClient okHttpClient, Context appContext) {
    return new SettingsViewModel(tokenManager, updateRepository, okHttpClient, appContext);
  }
}
