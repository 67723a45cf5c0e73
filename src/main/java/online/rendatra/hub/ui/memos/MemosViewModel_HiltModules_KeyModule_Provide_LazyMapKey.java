/*
 * Names MemosViewModel as a string for the KeyModule binding's lazy class key.
 */
package online.rendatra.hub.ui.memos;

public final class MemosViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static MemosViewModel keepFieldType;

  public static String lazyClassKeyName = "online.rendatra.hub.ui.memos.MemosViewModel";
}
