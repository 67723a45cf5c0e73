/*
 * Exposes KeyModule.provide as a Dagger Factory. create returns one shared stateless instance, and
 * get boxes the constant true.
 */
package online.rendatra.hub.ui.todo;

import dagger.internal.Factory;

public final class TodoViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TodoViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TodoViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class delays building INSTANCE until create first runs and relies on class
   * initialization being thread-safe.
   */
  private static final class InstanceHolder {
    static final TodoViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TodoViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
