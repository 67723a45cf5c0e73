/*
 * Supplies the key-set entry's boolean by delegating to KeyModule.provide, through one shared
 * factory object returned by create().
 */
package online.rendatra.hub.ui.search;

import dagger.internal.Factory;

public final class UnifiedSearchViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static UnifiedSearchViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return UnifiedSearchViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder class on first access to INSTANCE, so the single object is
   * made lazily.
   */
  private static final class InstanceHolder {
    static final UnifiedSearchViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new UnifiedSearchViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
