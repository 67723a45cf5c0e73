package online.rendatra.hub.ui.todo;

public final class TodoViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Keeps a reference to the view model type alive.
   */
  static TodoViewModel keepFieldType;

  /**
   * The key is held as a string.
   */
  public static String lazyClassKeyName = "online.rendatra.hub.ui.todo.TodoViewModel";
}
