/*
 * Records the view model's class name as the lazy key for the bind entry.
 */
package online.rendatra.hub.ui.settings;

public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "online.rendatra.hub.ui.settings.SettingsViewModel";

  static SettingsViewModel keepFieldType;
}
