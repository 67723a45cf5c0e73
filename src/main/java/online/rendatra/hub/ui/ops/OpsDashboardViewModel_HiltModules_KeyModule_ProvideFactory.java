/*
 * Supplies the key-set entry's boolean by delegating to KeyModule.provide, through one shared
 * factory object returned by create().
 */
package online.rendatra.hub.ui.ops;

import dagger.internal.Factory;

public final class OpsDashboardViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static OpsDashboardViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return OpsDashboardViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder class on first access to INSTANCE, so the single object is
   * made lazily.
   */
  private static final class InstanceHolder {
    static final OpsDashboardViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new OpsDashboardViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
