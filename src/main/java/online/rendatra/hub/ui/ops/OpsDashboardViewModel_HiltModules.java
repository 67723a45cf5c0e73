package online.rendatra.hub.ui.ops;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Holds the two Hilt modules that register OpsDashboardViewModel; only a namespace, never
 * instantiated.
 */
public final class OpsDashboardViewModel_HiltModules {
  private OpsDashboardViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts the view model into the ViewModel map under its class key, resolved lazily by class
     * name.
     */
    @Binds
    @IntoMap
    @LazyClassKey(OpsDashboardViewModel.class)
    public abstract ViewModel binds(OpsDashboardViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(OpsDashboardViewModel.class)
    public static boolean provide() {
      // The value itself carries no data; the entry's presence under this key is what counts.
      return true;
    }
  }
}
