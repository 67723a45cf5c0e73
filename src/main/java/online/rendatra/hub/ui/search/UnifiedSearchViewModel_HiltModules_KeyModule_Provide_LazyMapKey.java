/*
 * Records the view model's class name as the lazy key for the key-set entry.
 */
package online.rendatra.hub.ui.search;

public final class UnifiedSearchViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "online.rendatra.hub.ui.search.UnifiedSearchViewModel";

  static UnifiedSearchViewModel keepFieldType;
}
