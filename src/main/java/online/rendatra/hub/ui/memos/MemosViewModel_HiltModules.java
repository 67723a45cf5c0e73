package online.rendatra.hub.ui.memos;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MemosViewModel_HiltModules {
  private MemosViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds MemosViewModel to the ViewModel map under a lazily resolved class key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(MemosViewModel.class)
    public abstract ViewModel binds(MemosViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Marks MemosViewModel as present in the key set; the value is always true.
     */
    @Provides
    @IntoMap
    @LazyClassKey(MemosViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
