/*
 * Builds MemosViewModel objects for dependency injection from four providers: the memos
 * repository, the weather repository, the token manager and the memo-to-task use case. The
 * constructor stores them, and get() reads one value from each and passes them to newInstance,
 * which calls the MemosViewModel constructor with the same four arguments in the same order. The
 * two create overloads differ only in the provider type they accept.
 */
package online.rendatra.hub.ui.memos;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import online.rendatra.hub.core.datastore.TokenManager;
import online.rendatra.hub.data.repository.MemoToTaskUseCase;
import online.rendatra.hub.data.repository.MemosRepository;
import online.rendatra.hub.data.repository.WeatherRepository;

public final class MemosViewModel_Factory implements Factory<MemosViewModel> {
  private final Provider<MemosRepository> repositoryProvider;

  private final Provider<WeatherRepository> weatherRepositoryProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<MemoToTaskUseCase> memoToTaskUseCaseProvider;

  public MemosViewModel_Factory(Provider<MemosRepository> repositoryProvider,
      Provider<WeatherRepository> weatherRepositoryProvider,
      Provider<TokenManager> tokenManagerProvider,
      Provider<MemoToTaskUseCase> memoToTaskUseCaseProvider) {
    this.repositoryProvider = repositoryProvider;
    this.weatherRepositoryProvider = weatherRepositoryProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.memoToTaskUseCaseProvider = memoToTaskUseCaseProvider;
  }

  @Override
  public MemosViewModel get() {
    // Each provider is read once per call, so every new MemosViewModel gets whatever its binding
    // supplies at that moment; scoped bindings hand back shared objects, unscoped ones new
    // objects.
    return newInstance(repositoryProvider.get(), weatherRepositoryProvider.get(), tokenManagerProvider.get(), memoToTaskUseCaseProvider.get());
  }

  /**
   * Adapts javax.inject providers with Providers.asDaggerProvider so the stored fields hold Dagger
   * providers whichever overload is used.
   */
  public static MemosViewModel_Factory create(
      javax.inject.Provider<MemosRepository> repositoryProvider,
      javax.inject.Provider<WeatherRepository> weatherRepositoryProvider,
      javax.inject.Provider<TokenManager> tokenManagerProvider,
      javax.inject.Provider<MemoToTaskUseCase> memoToTaskUseCaseProvider) {
    return new MemosViewModel_Factory(Providers.asDaggerProvider(repositoryProvider), Providers.asDaggerProvider(weatherRepositoryProvider), Providers.asDaggerProvider(tokenManagerProvider), Providers.asDaggerProvider(memoToTaskUseCaseProvider));
  }

  public static MemosViewModel_Factory create(Provider<MemosRepository> repositoryProvider,
      Provider<WeatherRepository> weatherRepositoryProvider,
      Provider<TokenManager> tokenManagerProvider,
      Provider<MemoToTaskUseCase> memoToTaskUseCaseProvider) {
    return new MemosViewModel_Factory(repositoryProvider, weatherRepositoryProvider, tokenManagerProvider, memoToTaskUseCaseProvider);
  }

  /**
   * Static so callers that already hold the four dependencies can build a MemosViewModel directly,
   * without a factory or providers.
   */
  public static MemosViewModel newInstance(MemosRepository repository,
      WeatherRepository weatherRepository, TokenManager tokenManager,
      MemoToTaskUseCase memoToTaskUseCase) {
    return new MemosViewModel(repository, weatherRepository, tokenManager, memoToTaskUseCase);
  }
}
