package online.rendatra.hub.ui.todo;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TodoViewModel_HiltModules {
  private TodoViewModel_HiltModules() {
  }

  @dagger.Module()
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TodoViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(TodoViewModel vm);
  }

  @dagger.Module()
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Only the key matters for this entry; the constant true just marks membership in the key set.
     */
    @Provides
    @IntoMap
    @LazyClassKey(TodoViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
