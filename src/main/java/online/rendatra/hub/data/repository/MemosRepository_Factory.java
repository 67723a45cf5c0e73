/*
 * Builds MemosRepository objects from an Android Context, the MemosApiService, the MemoDao, the
 * TokenManager and the OfflineSyncEngine. The constructor keeps five providers; get() resolves
 * them in that order and passes the values to newInstance, the single call site of the repository
 * constructor. The repository gets a MemoDao and a MemosApiService here, and the sync engine gets
 * its own through OfflineSyncEngine_Factory; whether those are the same objects depends on how the
 * providers are scoped.
 */
package online.rendatra.hub.data.repository;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import online.rendatra.hub.core.database.MemoDao;
import online.rendatra.hub.core.datastore.TokenManager;
import online.rendatra.hub.core.sync.OfflineSyncEngine;
import online.rendatra.hub.data.api.MemosApiService;

public final class MemosRepository_Factory implements Factory<MemosRepository> {
  /**
   * The factory holds only the Context provider, never a Context, so it keeps no reference to any
   * Context between get() calls.
   */
  private final Provider<Context> contextProvider;

  private final Provider<MemosApiService> apiServiceProvider;

  private final Provider<MemoDao> memoDaoProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<OfflineSyncEngine> syncEngineProvider;

  public MemosRepository_Factory(Provider<Context> contextProvider,
      Provider<MemosApiService> apiServiceProvider, Provider<MemoDao> memoDaoProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<OfflineSyncEngine> syncEngineProvider) {
    this.contextProvider = contextProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.memoDaoProvider = memoDaoProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.syncEngineProvider = syncEngineProvider;
  }

  @Override
  public MemosRepository get() {
    // Resolution order matches the constructor: context, API service, DAO, token manager, then
    // engine.
    return newInstance(contextProvider.get(), apiServiceProvider.get(), memoDaoProvider.get(), tokenManagerProvider.get(), syncEngineProvider.get());
  }

  public static MemosRepository_Factory create(javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<MemosApiService> apiServiceProvider,
      javax.inject.Provider<MemoDao> memoDaoProvider,
      javax.inject.Provider<TokenManager> tokenManagerProvider,
      javax.inject.Provider<OfflineSyncEngine> syncEngineProvider) {
    // Adapts the five javax.inject providers with Providers.asDaggerProvider; the overload below
    // takes providers of Dagger's type unchanged.
    return new MemosRepository_Factory(Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(apiServiceProvider), Providers.asDaggerProvider(memoDaoProvider), Providers.asDaggerProvider(tokenManagerProvider), Providers.asDaggerProvider(syncEngineProvider));
  }

  public static MemosRepository_Factory create(Provider<Context> contextProvider,
      Provider<MemosApiService> apiServiceProvider, Provider<MemoDao> memoDaoProvider,
      Provider<TokenManager> tokenManagerProvider,
      Provider<OfflineSyncEngine> syncEngineProvider) {
    return new MemosRepository_Factory(contextProvider, apiServiceProvider, memoDaoProvider, tokenManagerProvider, syncEngineProvider);
  }

  public static MemosRepository newInstance(Context context, MemosApiService apiService,
      MemoDao memoDao, TokenManager tokenManager, OfflineSyncEngine syncEngine) {
    return new MemosRepository(context, apiService, memoDao, tokenManager, syncEngine);
  }
}
