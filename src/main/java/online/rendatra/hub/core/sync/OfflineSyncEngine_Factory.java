package online.rendatra.hub.core.sync;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import kotlinx.serialization.json.Json;

import online.rendatra.hub.core.database.MemoDao;
import online.rendatra.hub.core.database.PendingActionDao;
import online.rendatra.hub.core.database.TodoDao;
import online.rendatra.hub.core.datastore.TokenManager;
import online.rendatra.hub.core.notification.TodoAlarmScheduler;
import online.rendatra.hub.data.api.FeedbackApiService;
import online.rendatra.hub.data.api.MemosApiService;
import online.rendatra.hub.data.api.VikunjaApiService;

public final class OfflineSyncEngine_Factory implements Factory<OfflineSyncEngine> {
  /**
   * Providers are stored rather than their values, so each get() asks them again; whether that
   * yields a new or a shared instance depends on the provider, not on this class.
   */
  private final Provider<PendingActionDao> pendingActionDaoProvider;

  private final Provider<TodoDao> todoDaoProvider;

  private final Provider<MemoDao> memoDaoProvider;

  private final Provider<VikunjaApiService> vikunjaApiProvider;

  private final Provider<MemosApiService> memosApiProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<TodoAlarmScheduler> todoAlarmSchedulerProvider;

  /**
   * This provider is never called directly in get(); it is wrapped in a Lazy, so the feedback
   * service is only obtained when the engine first asks for it.
   */
  private final Provider<FeedbackApiService> feedbackApiProvider;

  private final Provider<Json> jsonProvider;

  /**
   * Only stores the references, with no provider invoked and no null check, so a null provider
   * fails later, when get() dereferences it.
   */
  public OfflineSyncEngine_Factory(Provider<PendingActionDao> pendingActionDaoProvider,
      Provider<TodoDao> todoDaoProvider, Provider<MemoDao> memoDaoProvider,
      Provider<VikunjaApiService> vikunjaApiProvider, Provider<MemosApiService> memosApiProvider,
      Provider<TokenManager> tokenManagerProvider,
      Provider<TodoAlarmScheduler> todoAlarmSchedulerProvider,
      Provider<FeedbackApiService> feedbackApiProvider, Provider<Json> jsonProvider) {
    this.pendingActionDaoProvider = pendingActionDaoProvider;
    this.todoDaoProvider = todoDaoProvider;
    this.memoDaoProvider = memoDaoProvider;
    this.vikunjaApiProvider = vikunjaApiProvider;
    this.memosApiProvider = memosApiProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.todoAlarmSchedulerProvider = todoAlarmSchedulerProvider;
    this.feedbackApiProvider = feedbackApiProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public OfflineSyncEngine get() {
    // Arguments go in the engine constructor's parameter order. DoubleCheck.lazy makes the first
    // Lazy.get() call the provider and later calls return that cached result. A new wrapper is
    // made on every get(), so two engines built by two calls do not share that cache.
    return newInstance(pendingActionDaoProvider.get(), todoDaoProvider.get(), memoDaoProvider.get(), vikunjaApiProvider.get(), memosApiProvider.get(), tokenManagerProvider.get(), todoAlarmSchedulerProvider.get(), DoubleCheck.lazy(feedbackApiProvider), jsonProvider.get());
  }

  /**
   * Accepts javax.inject providers and adapts each one with Providers.asDaggerProvider before
   * storing it, so callers holding the standard interface can still build this factory.
   */
  public static OfflineSyncEngine_Factory create(
      javax.inject.Provider<PendingActionDao> pendingActionDaoProvider,
      javax.inject.Provider<TodoDao> todoDaoProvider,
      javax.inject.Provider<MemoDao> memoDaoProvider,
      javax.inject.Provider<VikunjaApiService> vikunjaApiProvider,
      javax.inject.Provider<MemosApiService> memosApiProvider,
      javax.inject.Provider<TokenManager> tokenManagerProvider,
      javax.inject.Provider<TodoAlarmScheduler> todoAlarmSchedulerProvider,
      javax.inject.Provider<FeedbackApiService> feedbackApiProvider,
      javax.inject.Provider<Json> jsonProvider) {
    return new OfflineSyncEngine_Factory(Providers.asDaggerProvider(pendingActionDaoProvider), Providers.asDaggerProvider(todoDaoProvider), Providers.asDaggerProvider(memoDaoProvider), Providers.asDaggerProvider(vikunjaApiProvider), Providers.asDaggerProvider(memosApiProvider), Providers.asDaggerProvider(tokenManagerProvider), Providers.asDaggerProvider(todoAlarmSchedulerProvider), Providers.asDaggerProvider(feedbackApiProvider), Providers.asDaggerProvider(jsonProvider));
  }

  /**
   * Overload for providers already of Dagger's type; they are passed through unchanged.
   */
  public static OfflineSyncEngine_Factory create(
      Provider<PendingActionDao> pendingActionDaoProvider, Provider<TodoDao> todoDaoProvider,
      Provider<MemoDao> memoDaoProvider, Provider<VikunjaApiService> vikunjaApiProvider,
      Provider<MemosApiService> memosApiProvider, Provider<TokenManager> tokenManagerProvider,
      Provider<TodoAlarmScheduler> todoAlarmSchedulerProvider,
      Provider<FeedbackApiService> feedbackApiProvider, Provider<Json> jsonProvider) {
    return new OfflineSyncEngine_Factory(pendingActionDaoProvider, todoDaoProvider, memoDaoProvider, vikunjaApiProvider, memosApiProvider, tokenManagerProvider, todoAlarmSchedulerProvider, feedbackApiProvider, jsonProvider);
  }

  /**
   * Builds an engine from ready values and skips the providers; the feedback service must already
   * be wrapped in a Lazy, so a caller can pass either a deferred or an already resolved service
   * behind that interface.
   */
  public static OfflineSyncEngine newInstance(PendingActionDao pendingActionDao, TodoDao todoDao,
      MemoDao memoDao, VikunjaApiService vikunjaApi, MemosApiService memosApi,
      TokenManager tokenManager, TodoAlarmScheduler todoAlarmScheduler,
      Lazy<FeedbackApiService> feedbackApi, Json json) {
    return new OfflineSyncEngine(pendingActionDao, todoDao, memoDao, vikunjaApi, memosApi, tokenManager, todoAlarmScheduler, feedbackApi, json);
  }
}
