package online.rendatra.hub.core.notification;

public interface TodoAlarmReceiver_GeneratedInjector {
  void injectTodoAlarmReceiver(TodoAlarmReceiver todoAlarmReceiver);
}
