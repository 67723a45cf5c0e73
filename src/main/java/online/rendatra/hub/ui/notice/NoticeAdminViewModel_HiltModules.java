/*
 * Registers NoticeAdminViewModel with Hilt under its class key in two maps: BindsModule, installed
 * in ViewModelComponent, exposes the injected NoticeAdminViewModel as a ViewModel entry, and
 * KeyModule, installed in ActivityRetainedComponent, puts the same key into the key set with the
 * value true.
 */
package online.rendatra.hub.ui.notice;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class NoticeAdminViewModel_HiltModules {
  /**
   * Never instantiated; the class only groups the two nested modules.
   */
  private NoticeAdminViewModel_HiltModules() {
  }

  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(NoticeAdminViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(NoticeAdminViewModel vm);
  }

  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(NoticeAdminViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
