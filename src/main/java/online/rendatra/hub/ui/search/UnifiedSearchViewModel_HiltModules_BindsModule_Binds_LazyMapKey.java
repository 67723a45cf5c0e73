/*
 * Records the view model's class name as the lazy key for the bind entry.
 */
package online.rendatra.hub.ui.search;

public final class UnifiedSearchViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "online.rendatra.hub.ui.search.UnifiedSearchViewModel";

  static UnifiedSearchViewModel keepFieldType;
}
