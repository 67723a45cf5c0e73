/*
 * Registers UnifiedSearchViewModel with Hilt's view model lookup through two map entries, both
 * keyed lazily by the view model class.
 */
package online.rendatra.hub.ui.search;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class UnifiedSearchViewModel_HiltModules {
  private UnifiedSearchViewModel_HiltModules() {
  }

  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds the concrete view model as a ViewModel in the ViewModelComponent map that Hilt builds
     * instances from.
     */
    @Binds
    @IntoMap
    @LazyClassKey(UnifiedSearchViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(UnifiedSearchViewModel vm);
  }

  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds the class to the activity-retained key set; only the key is read there, so the value is
     * always true.
     */
    @Provides
    @IntoMap
    @LazyClassKey(UnifiedSearchViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
