/*
 * Supplies the KeyModule's true value as a Dagger Factory: get() boxes what provide() returns,
 * provide() delegates to KeyModule.provide(), and create() hands out one shared instance.
 */
package online.rendatra.hub.ui.memos;

import dagger.internal.Factory;

public final class MemosViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MemosViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MemosViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * Created when InstanceHolder is first touched by create(); JVM class initialisation makes
     * that happen once.
     */
    static final MemosViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MemosViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
