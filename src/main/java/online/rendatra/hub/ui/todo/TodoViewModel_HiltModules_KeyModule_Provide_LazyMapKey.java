package online.rendatra.hub.ui.todo;

public final class TodoViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static TodoViewModel keepFieldType;

  public static String lazyClassKeyName = "online.rendatra.hub.ui.todo.TodoViewModel";
}
