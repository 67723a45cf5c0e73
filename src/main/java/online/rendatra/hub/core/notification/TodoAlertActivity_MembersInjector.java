package online.rendatra.hub.core.notification;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

import online.rendatra.hub.core.database.TodoDao;
import online.rendatra.hub.data.repository.TodoRepository;

public final class TodoAlertActivity_MembersInjector implements MembersInjector<TodoAlertActivity> {
  private final Provider<TodoRepository> todoRepositoryProvider;

  private final Provider<TodoDao> todoDaoProvider;

  private final Provider<TodoAlarmScheduler> alarmSchedulerProvider;

  /**
   * The constructor only stores the providers; no dependency is resolved until injectMembers runs.
   */
  public TodoAlertActivity_MembersInjector(Provider<TodoRepository> todoRepositoryProvider,
      Provider<TodoDao> todoDaoProvider, Provider<TodoAlarmScheduler> alarmSchedulerProvider) {
    this.todoRepositoryProvider = todoRepositoryProvider;
    this.todoDaoProvider = todoDaoProvider;
    this.alarmSchedulerProvider = alarmSchedulerProvider;
  }

  public static MembersInjector<TodoAlertActivity> create(
      Provider<TodoRepository> todoRepositoryProvider, Provider<TodoDao> todoDaoProvider,
      Provider<TodoAlarmScheduler> alarmSchedulerProvider) {
    return new TodoAlertActivity_MembersInjector(todoRepositoryProvider, todoDaoProvider, alarmSchedulerProvider);
  }

  /**
   * javax.inject providers are wrapped with Providers.asDaggerProvider before reaching the same
   * constructor.
   */
  public static MembersInjector<TodoAlertActivity> create(
      javax.inject.Provider<TodoRepository> todoRepositoryProvider,
      javax.inject.Provider<TodoDao> todoDaoProvider,
      javax.inject.Provider<TodoAlarmScheduler> alarmSchedulerProvider) {
    return new TodoAlertActivity_MembersInjector(Providers.asDaggerProvider(todoRepositoryProvider), Providers.asDaggerProvider(todoDaoProvider), Providers.asDaggerProvider(alarmSchedulerProvider));
  }

  /**
   * The order is repository, DAO, scheduler. If a provider fails partway, fields already written
   * stay set and later ones keep whatever value they held before.
   */
  @Override
  public void injectMembers(TodoAlertActivity instance) {
    injectTodoRepository(instance, todoRepositoryProvider.get());
    injectTodoDao(instance, todoDaoProvider.get());
    injectAlarmScheduler(instance, alarmSchedulerProvider.get());
  }

  public static void injectTodoRepository(TodoAlertActivity instance,
      TodoRepository todoRepository) {
    instance.todoRepository = todoRepository;
  }

  public static void injectTodoDao(TodoAlertActivity instance, TodoDao todoDao) {
    instance.todoDao = todoDao;
  }

  /**
   * Like the other setters, this writes the field without a null check, so the field must not be
   * private.
   */
  public static void injectAlarmScheduler(TodoAlertActivity instance,
      TodoAlarmScheduler alarmScheduler) {
    instance.alarmScheduler = alarmScheduler;
  }
}
