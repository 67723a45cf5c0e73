package online.rendatra.hub.ui.feedback;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FeedbackViewModel_HiltModules {
  private FeedbackViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds FeedbackViewModel into the ViewModel map under a class key that is resolved lazily, by
     * class name rather than by a loaded Class.
     */
    @Binds
    @IntoMap
    @LazyClassKey(FeedbackViewModel.class)
    public abstract ViewModel binds(FeedbackViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * This entry only marks that a key for FeedbackViewModel exists; its value is always true.
     */
    @Provides
    @IntoMap
    @LazyClassKey(FeedbackViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
