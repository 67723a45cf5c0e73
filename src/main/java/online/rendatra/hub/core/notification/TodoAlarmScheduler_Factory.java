package online.rendatra.hub.core.notification;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class TodoAlarmScheduler_Factory implements Factory<TodoAlarmScheduler> {
  private final Provider<Context> contextProvider;

  public TodoAlarmScheduler_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  /**
   * Builds a new scheduler on each call, with no caching of its own.
   */
  @Override
  public TodoAlarmScheduler get() {
    return newInstance(contextProvider.get());
  }

  /**
   * Both create overloads yield the same kind of factory; this one wraps a javax provider first.
   */
  public static TodoAlarmScheduler_Factory create(
      javax.inject.Provider<Context> contextProvider) {
    return new TodoAlarmScheduler_Factory(Providers.asDaggerProvider(contextProvider));
  }

  public static TodoAlarmScheduler_Factory create(Provider<Context> contextProvider) {
    return new TodoAlarmScheduler_Factory(contextProvider);
  }

  public static TodoAlarmScheduler newInstance(Context context) {
    return new TodoAlarmScheduler(context);
  }
}
