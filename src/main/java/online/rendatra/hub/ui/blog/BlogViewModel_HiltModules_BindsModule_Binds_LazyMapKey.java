/*
 * Holds BlogViewModel's map key as its class name, and keepFieldType keeps the type referenced.
 */
package online.rendatra.hub.ui.blog;

public final class BlogViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static BlogViewModel keepFieldType;

  public static String lazyClassKeyName = "online.rendatra.hub.ui.blog.BlogViewModel";
}
