package online.rendatra.hub.ui.search;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Namespace for the Hilt modules that register UnifiedSearchViewModel; never instantiated.
 */
public final class UnifiedSearchViewModel_HiltModules {
  private UnifiedSearchViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds the view model to the ViewModel map, keyed lazily by its class name.
     */
    @Binds
    @IntoMap
    @LazyClassKey(UnifiedSearchViewModel.class)
    public abstract ViewModel binds(UnifiedSearchViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(UnifiedSearchViewModel.class)
    public static boolean provide() {
      // Only the entry's presence under this key matters; the value is always true.
      return true;
    }
  }
}
