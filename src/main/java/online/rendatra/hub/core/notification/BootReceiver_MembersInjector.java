package online.rendatra.hub.core.notification;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

import online.rendatra.hub.core.database.TodoDao;

public final class BootReceiver_MembersInjector implements MembersInjector<BootReceiver> {
  private final Provider<TodoDao> todoDaoProvider;

  private final Provider<TodoAlarmScheduler> alarmSchedulerProvider;

  /**
   * Both providers are kept unresolved, so each injectMembers call asks them again for instances.
   */
  public BootReceiver_MembersInjector(Provider<TodoDao> todoDaoProvider,
      Provider<TodoAlarmScheduler> alarmSchedulerProvider) {
    this.todoDaoProvider = todoDaoProvider;
    this.alarmSchedulerProvider = alarmSchedulerProvider;
  }

  public static MembersInjector<BootReceiver> create(Provider<TodoDao> todoDaoProvider,
      Provider<TodoAlarmScheduler> alarmSchedulerProvider) {
    return new BootReceiver_MembersInjector(todoDaoProvider, alarmSchedulerProvider);
  }

  public static MembersInjector<BootReceiver> create(
      javax.inject.Provider<TodoDao> todoDaoProvider,
      javax.inject.Provider<TodoAlarmScheduler> alarmSchedulerProvider) {
    return new BootReceiver_MembersInjector(Providers.asDaggerProvider(todoDaoProvider), Providers.asDaggerProvider(alarmSchedulerProvider));
  }

  /**
   * Fields are set in the order shown, DAO first. If the DAO provider throws, the scheduler field
   * is left untouched.
   */
  @Override
  public void injectMembers(BootReceiver instance) {
    injectTodoDao(instance, todoDaoProvider.get());
    injectAlarmScheduler(instance, alarmSchedulerProvider.get());
  }

  /**
   * Writes the field directly, so the field must stay non-private and reachable from this package.
   */
  public static void injectTodoDao(BootReceiver instance, TodoDao todoDao) {
    instance.todoDao = todoDao;
  }

  public static void injectAlarmScheduler(BootReceiver instance, TodoAlarmScheduler alarmScheduler) {
    instance.alarmScheduler = alarmScheduler;
  }
}
