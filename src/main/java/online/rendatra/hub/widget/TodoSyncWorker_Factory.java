package online.rendatra.hub.widget;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.Provider;
import dagger.internal.Providers;

import online.rendatra.hub.data.repository.TodoRepository;

public final class TodoSyncWorker_Factory {
  private final Provider<TodoRepository> todoRepositoryProvider;

  public TodoSyncWorker_Factory(Provider<TodoRepository> todoRepositoryProvider) {
    this.todoRepositoryProvider = todoRepositoryProvider;
  }

  /**
   * Queries the provider on every request, so each worker gets whatever the provider yields at
   * that moment, then delegates to newInstance.
   */
  public TodoSyncWorker get(Context appContext, WorkerParameters workerParams) {
    return newInstance(appContext, workerParams, todoRepositoryProvider.get());
  }

  public static TodoSyncWorker_Factory create(
      javax.inject.Provider<TodoRepository> todoRepositoryProvider) {
    return new TodoSyncWorker_Factory(Providers.asDaggerProvider(todoRepositoryProvider));
  }

  public static TodoSyncWorker_Factory create(
      Provider<TodoRepository> todoRepositoryProvider) {
    return new TodoSyncWorker_Factory(todoRepositoryProvider);
  }

  public static TodoSyncWorker newInstance(Context appContext, WorkerParameters workerParams,
      TodoRepository todoRepository) {
    return new TodoSyncWorker(appContext, workerParams, todoRepository);
  }
}
