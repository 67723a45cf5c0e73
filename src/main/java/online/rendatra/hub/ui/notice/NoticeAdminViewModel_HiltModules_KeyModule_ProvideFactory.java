/*
 * Supplies the KeyModule's true value as a Dagger Factory: get() boxes what provide() returns,
 * provide() delegates to NoticeAdminViewModel_HiltModules.KeyModule.provide(), and create() hands
 * out one shared instance.
 */
package online.rendatra.hub.ui.notice;

import dagger.internal.Factory;

public final class NoticeAdminViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static NoticeAdminViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return NoticeAdminViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * Created when InstanceHolder is first touched by create(); JVM class initialisation makes
     * that happen once.
     */
    static final NoticeAdminViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new NoticeAdminViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
