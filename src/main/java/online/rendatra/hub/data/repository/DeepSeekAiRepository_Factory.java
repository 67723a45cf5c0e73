/*
 * Builds DeepSeekAiRepository objects from a DeepSeekApiService, the TokenManager and a Json
 * instance. The constructor only stores the three providers. get() resolves them in constructor
 * order and hands them to newInstance, so every get() returns a new repository even when the
 * dependencies themselves are shared.
 */
package online.rendatra.hub.data.repository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import kotlinx.serialization.json.Json;

import online.rendatra.hub.core.datastore.TokenManager;
import online.rendatra.hub.data.api.DeepSeekApiService;

public final class DeepSeekAiRepository_Factory implements Factory<DeepSeekAiRepository> {
  private final Provider<DeepSeekApiService> apiServiceProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<Json> jsonProvider;

  public DeepSeekAiRepository_Factory(Provider<DeepSeekApiService> apiServiceProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<Json> jsonProvider) {
    this.apiServiceProvider = apiServiceProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public DeepSeekAiRepository get() {
    // No provider is resolved before this point, so an exception thrown inside any provider
    // surfaces here rather than when the factory was created.
    return newInstance(apiServiceProvider.get(), tokenManagerProvider.get(), jsonProvider.get());
  }

  public static DeepSeekAiRepository_Factory create(
      javax.inject.Provider<DeepSeekApiService> apiServiceProvider,
      javax.inject.Provider<TokenManager> tokenManagerProvider,
      javax.inject.Provider<Json> jsonProvider) {
    // Each javax.inject provider is wrapped with Providers.asDaggerProvider; the other overload
    // skips that step for providers that are already of Dagger's type.
    return new DeepSeekAiRepository_Factory(Providers.asDaggerProvider(apiServiceProvider), Providers.asDaggerProvider(tokenManagerProvider), Providers.asDaggerProvider(jsonProvider));
  }

  public static DeepSeekAiRepository_Factory create(
      Provider<DeepSeekApiService> apiServiceProvider, Provider<TokenManager> tokenManagerProvider,
      Provider<Json> jsonProvider) {
    return new DeepSeekAiRepository_Factory(apiServiceProvider, tokenManagerProvider, jsonProvider);
  }

  /**
   * Bypasses the providers entirely, for callers that already hold all three values.
   */
  public static DeepSeekAiRepository newInstance(DeepSeekApiService apiService,
      TokenManager tokenManager, Json json) {
    return new DeepSeekAiRepository(apiService, tokenManager, json);
  }
}
