/*
 * Builds UnifiedSearchViewModel instances for the dependency graph. The factory keeps one search
 * repository provider; each get() asks it for a UnifiedSearchRepository and hands that to
 * newInstance, which calls the view model's constructor.
 */
package online.rendatra.hub.ui.search;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import online.rendatra.hub.data.repository.UnifiedSearchRepository;

public final class UnifiedSearchViewModel_Factory implements Factory<UnifiedSearchViewModel> {
  private final Provider<UnifiedSearchRepository> searchRepositoryProvider;

  public UnifiedSearchViewModel_Factory(
      Provider<UnifiedSearchRepository> searchRepositoryProvider) {
    this.searchRepositoryProvider = searchRepositoryProvider;
  }

  @Override
  public UnifiedSearchViewModel get() {
    return newInstance(searchRepositoryProvider.get());
  }

  public static UnifiedSearchViewModel_Factory create(
      javax.inject.Provider<UnifiedSearchRepository> searchRepositoryProvider) {
    // Wraps a javax.inject provider with Providers.asDaggerProvider so the stored field has
    // Dagger's Provider type; the other overload stores a Dagger provider as is.
    return new UnifiedSearchViewModel_Factory(Providers.asDaggerProvider(searchRepositoryProvider));
  }

  public static UnifiedSearchViewModel_Factory create(
      Provider<UnifiedSearchRepository> searchRepositoryProvider) {
    return new UnifiedSearchViewModel_Factory(searchRepositoryProvider);
  }

  public static UnifiedSearchViewModel newInstance(UnifiedSearchRepository searchRepository) {
    return new UnifiedSearchViewModel(searchRepository);
  }
}
