package online.rendatra.hub.data.repository;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import online.rendatra.hub.core.database.TodoDao;
import online.rendatra.hub.core.notification.TodoAlarmScheduler;
import online.rendatra.hub.core.sync.OfflineSyncEngine;
import online.rendatra.hub.data.api.VikunjaApiService;

public final class TodoRepository_Factory implements Factory<TodoRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<VikunjaApiService> vikunjaApiProvider;

  private final Provider<TodoDao> todoDaoProvider;

  private final Provider<OfflineSyncEngine> syncEngineProvider;

  private final Provider<TodoAlarmScheduler> alarmSchedulerProvider;

  public TodoRepository_Factory(Provider<Context> contextProvider,
      Provider<VikunjaApiService> vikunjaApiProvider, Provider<TodoDao> todoDaoProvider,
      Provider<OfflineSyncEngine> syncEngineProvider,
      Provider<TodoAlarmScheduler> alarmSchedulerProvider) {
    this.contextProvider = contextProvider;
    this.vikunjaApiProvider = vikunjaApiProvider;
    this.todoDaoProvider = todoDaoProvider;
    this.syncEngineProvider = syncEngineProvider;
    this.alarmSchedulerProvider = alarmSchedulerProvider;
  }

  @Override
  public TodoRepository get() {
    return newInstance(contextProvider.get(), vikunjaApiProvider.get(), todoDaoProvider.get(), syncEngineProvider.get(), alarmSchedulerProvider.get());
  }

  public static TodoRepository_Factory create(javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<VikunjaApiService> vikunjaApiProvider,
      javax.inject.Provider<TodoDao> todoDaoProvider,
      javax.inject.Provider<OfflineSyncEngine> syncEngineProvider,
      javax.inject.Provider<TodoAlarmScheduler> alarmSchedulerProvider) {
    // Each javax.inject provider is wrapped on its own, so the fields all hold the
    // dagger.internal.Provider type the constructor expects.
    return new TodoRepository_Factory(Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(vikunjaApiProvider), Providers.asDaggerProvider(todoDaoProvider), Providers.asDaggerProvider(syncEngineProvider), Providers.asDaggerProvider(alarmSchedulerProvider));
  }

  public static TodoRepository_Factory create(Provider<Context> contextProvider,
      Provider<VikunjaApiService> vikunjaApiProvider, Provider<TodoDao> todoDaoProvider,
      Provider<OfflineSyncEngine> syncEngineProvider,
      Provider<TodoAlarmScheduler> alarmSchedulerProvider) {
    return new TodoRepository_Factory(contextProvider, vikunjaApiProvider, todoDaoProvider, syncEngineProvider, alarmSchedulerProvider);
  }

  /**
   * Static entry point that skips providers entirely, for callers that already hold the resolved
   * dependencies.
   */
  public static TodoRepository newInstance(Context context, VikunjaApiService vikunjaApi,
      TodoDao todoDao, OfflineSyncEngine syncEngine, TodoAlarmScheduler alarmScheduler) {
    return new TodoRepository(context, vikunjaApi, todoDao, syncEngine, alarmScheduler);
  }
}
