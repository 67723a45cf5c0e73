/*
 * Records the view model's class name as the lazy key for the key-set entry.
 */
package online.rendatra.hub.ui.settings;

public final class SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "online.rendatra.hub.ui.settings.SettingsViewModel";

  static SettingsViewModel keepFieldType;
}
