/*
 * Holds the same class-name key for KeyModule's entry, and the typed field keeps BlogViewModel
 * referenced.
 */
package online.rendatra.hub.ui.blog;

public final class BlogViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static BlogViewModel keepFieldType;

  public static String lazyClassKeyName = "online.rendatra.hub.ui.blog.BlogViewModel";
}
