package online.rendatra.hub.ui.todo;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Holds the modules that register the view model in the map keyed by its class.
 */
public final class TodoViewModel_HiltModules {
  private TodoViewModel_HiltModules() {
  }

  @dagger.Module()
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts the view model into the view model map under a class key that is resolved lazily.
     */
    @Binds
    @IntoMap
    @LazyClassKey(TodoViewModel.class)
    public abstract ViewModel binds(TodoViewModel vm);
  }

  @dagger.Module()
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds the same class key to a set of keys; the value true only marks presence.
     */
    @Provides
    @IntoMap
    @LazyClassKey(TodoViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
