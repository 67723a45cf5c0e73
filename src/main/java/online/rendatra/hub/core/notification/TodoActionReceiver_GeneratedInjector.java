package online.rendatra.hub.core.notification;

public interface TodoActionReceiver_GeneratedInjector {
  void injectTodoActionReceiver(TodoActionReceiver todoActionReceiver);
}
