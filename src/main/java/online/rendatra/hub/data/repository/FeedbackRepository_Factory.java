/*
 * Builds FeedbackRepository objects from the FeedbackApiService, TokenManager, OfflineSyncEngine
 * and a Json instance. It keeps one provider per dependency, resolves all four in that order each
 * time get() runs, and passes the results to newInstance. The feedback service is taken directly
 * here, whereas OfflineSyncEngine_Factory receives it wrapped in a Lazy; building a repository
 * therefore obtains the service at once.
 */
package online.rendatra.hub.data.repository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import kotlinx.serialization.json.Json;

import online.rendatra.hub.core.datastore.TokenManager;
import online.rendatra.hub.core.sync.OfflineSyncEngine;
import online.rendatra.hub.data.api.FeedbackApiService;

public final class FeedbackRepository_Factory implements Factory<FeedbackRepository> {
  private final Provider<FeedbackApiService> apiServiceProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  /**
   * The engine provider is called once per get(); repositories share an engine only if this
   * provider returns the same instance each time.
   */
  private final Provider<OfflineSyncEngine> offlineSyncEngineProvider;

  private final Provider<Json> jsonProvider;

  public FeedbackRepository_Factory(Provider<FeedbackApiService> apiServiceProvider,
      Provider<TokenManager> tokenManagerProvider,
      Provider<OfflineSyncEngine> offlineSyncEngineProvider, Provider<Json> jsonProvider) {
    this.apiServiceProvider = apiServiceProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.offlineSyncEngineProvider = offlineSyncEngineProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public FeedbackRepository get() {
    // Resolution follows the constructor's order: API service, token manager, engine, then Json.
    return newInstance(apiServiceProvider.get(), tokenManagerProvider.get(), offlineSyncEngineProvider.get(), jsonProvider.get());
  }

  public static FeedbackRepository_Factory create(
      javax.inject.Provider<FeedbackApiService> apiServiceProvider,
      javax.inject.Provider<TokenManager> tokenManagerProvider,
      javax.inject.Provider<OfflineSyncEngine> offlineSyncEngineProvider,
      javax.inject.Provider<Json> jsonProvider) {
    // Adapts each javax.inject provider to Dagger's provider type before storing it.
    return new FeedbackRepository_Factory(Providers.asDaggerProvider(apiServiceProvider), Providers.asDaggerProvider(tokenManagerProvider), Providers.asDaggerProvider(offlineSyncEngineProvider), Providers.asDaggerProvider(jsonProvider));
  }

  public static FeedbackRepository_Factory create(
      Provider<FeedbackApiService> apiServiceProvider, Provider<TokenManager> tokenManagerProvider,
      Provider<OfflineSyncEngine> offlineSyncEngineProvider, Provider<Json> jsonProvider) {
    return new FeedbackRepository_Factory(apiServiceProvider, tokenManagerProvider, offlineSyncEngineProvider, jsonProvider);
  }

  public static FeedbackRepository newInstance(FeedbackApiService apiService,
      TokenManager tokenManager, OfflineSyncEngine offlineSyncEngine, Json json) {
    return new FeedbackRepository(apiService, tokenManager, offlineSyncEngine, json);
  }
}
