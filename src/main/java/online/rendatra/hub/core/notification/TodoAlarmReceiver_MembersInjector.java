package online.rendatra.hub.core.notification;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

import online.rendatra.hub.core.database.TodoDao;

public final class TodoAlarmReceiver_MembersInjector implements MembersInjector<TodoAlarmReceiver> {
  private final Provider<TodoDao> todoDaoProvider;

  public TodoAlarmReceiver_MembersInjector(Provider<TodoDao> todoDaoProvider) {
    this.todoDaoProvider = todoDaoProvider;
  }

  public static MembersInjector<TodoAlarmReceiver> create(Provider<TodoDao> todoDaoProvider) {
    return new TodoAlarmReceiver_MembersInjector(todoDaoProvider);
  }

  public static MembersInjector<TodoAlarmReceiver> create(
      javax.inject.Provider<TodoDao> todoDaoProvider) {
    return new TodoAlarmReceiver_MembersInjector(Providers.asDaggerProvider(todoDaoProvider));
  }

  /**
   * The provider is asked again on every call, so repeated injection may store a different DAO
   * instance if the provider hands out new ones.
   */
  @Override
  public void injectMembers(TodoAlarmReceiver instance) {
    injectTodoDao(instance, todoDaoProvider.get());
  }

  /**
   * Assigns the field directly, so the field must be visible within this package.
   */
  public static void injectTodoDao(TodoAlarmReceiver instance, TodoDao todoDao) {
    instance.todoDao = todoDao;
  }
}
