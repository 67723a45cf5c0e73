/*
 * Names MemosViewModel as a string for the BindsModule binding's lazy class key.
 */
package online.rendatra.hub.ui.memos;

public final class MemosViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static MemosViewModel keepFieldType;

  public static String lazyClassKeyName = "online.rendatra.hub.ui.memos.MemosViewModel";
}
