package online.rendatra.hub.core.notification;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

import online.rendatra.hub.core.database.TodoDao;
import online.rendatra.hub.data.repository.TodoRepository;

public final class TodoActionReceiver_MembersInjector implements MembersInjector<TodoActionReceiver> {
  private final Provider<TodoRepository> todoRepositoryProvider;

  private final Provider<TodoDao> todoDaoProvider;

  private final Provider<TodoAlarmScheduler> alarmSchedulerProvider;

  /**
   * Providers rather than instances are held, so nothing is created until injectMembers runs. A
   * second call fetches fresh values from each provider.
   */
  public TodoActionReceiver_MembersInjector(Provider<TodoRepository> todoRepositoryProvider,
      Provider<TodoDao> todoDaoProvider, Provider<TodoAlarmScheduler> alarmSchedulerProvider) {
    this.todoRepositoryProvider = todoRepositoryProvider;
    this.todoDaoProvider = todoDaoProvider;
    this.alarmSchedulerProvider = alarmSchedulerProvider;
  }

  public static MembersInjector<TodoActionReceiver> create(
      Provider<TodoRepository> todoRepositoryProvider, Provider<TodoDao> todoDaoProvider,
      Provider<TodoAlarmScheduler> alarmSchedulerProvider) {
    return new TodoActionReceiver_MembersInjector(todoRepositoryProvider, todoDaoProvider, alarmSchedulerProvider);
  }

  /**
   * Accepts javax.inject providers and wraps each one with Providers.asDaggerProvider, so the same
   * constructor serves both kinds.
   */
  public static MembersInjector<TodoActionReceiver> create(
      javax.inject.Provider<TodoRepository> todoRepositoryProvider,
      javax.inject.Provider<TodoDao> todoDaoProvider,
      javax.inject.Provider<TodoAlarmScheduler> alarmSchedulerProvider) {
    return new TodoActionReceiver_MembersInjector(Providers.asDaggerProvider(todoRepositoryProvider), Providers.asDaggerProvider(todoDaoProvider), Providers.asDaggerProvider(alarmSchedulerProvider));
  }

  /**
   * Assignment runs repository, then DAO, then scheduler. An exception from one provider stops the
   * sequence and leaves the remaining fields unset.
   */
  @Override
  public void injectMembers(TodoActionReceiver instance) {
    injectTodoRepository(instance, todoRepositoryProvider.get());
    injectTodoDao(instance, todoDaoProvider.get());
    injectAlarmScheduler(instance, alarmSchedulerProvider.get());
  }

  /**
   * These are plain field writes, so the receiver's fields must not be private. A null argument is
   * stored as is, with no check.
   */
  public static void injectTodoRepository(TodoActionReceiver instance,
      TodoRepository todoRepository) {
    instance.todoRepository = todoRepository;
  }

  public static void injectTodoDao(TodoActionReceiver instance, TodoDao todoDao) {
    instance.todoDao = todoDao;
  }

  public static void injectAlarmScheduler(TodoActionReceiver instance,
      TodoAlarmScheduler alarmScheduler) {
    instance.alarmScheduler = alarmScheduler;
  }
}
