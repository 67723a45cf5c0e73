package online.rendatra.hub.ui.notice;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class NoticeViewModel_HiltModules {
  private NoticeViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds NoticeViewModel to the ViewModel map under a lazily resolved class key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(NoticeViewModel.class)
    public abstract ViewModel binds(NoticeViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Key marker for NoticeViewModel; it always returns true.
     */
    @Provides
    @IntoMap
    @LazyClassKey(NoticeViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
