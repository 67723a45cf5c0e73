package online.rendatra.hub.ui.blog;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Registers BlogViewModel in the view model maps under a lazy class key; not meant to be
 * instantiated.
 */
public final class BlogViewModel_HiltModules {
  private BlogViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts BlogViewModel into the ViewModel map, keyed by its class name.
     */
    @Binds
    @IntoMap
    @LazyClassKey(BlogViewModel.class)
    public abstract ViewModel binds(BlogViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Marks the BlogViewModel key as present in the key map; the value is always true.
     */
    @Provides
    @IntoMap
    @LazyClassKey(BlogViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
