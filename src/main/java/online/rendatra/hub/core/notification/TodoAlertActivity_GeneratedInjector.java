package online.rendatra.hub.core.notification;

public interface TodoAlertActivity_GeneratedInjector {
  void injectTodoAlertActivity(TodoAlertActivity todoAlertActivity);
}
