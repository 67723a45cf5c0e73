/*
 * Builds BlogViewModel instances from a BlogRepository provider. get resolves the repository and
 * passes it to newInstance, which calls the view model constructor.
 */
package online.rendatra.hub.ui.blog;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import online.rendatra.hub.data.repository.BlogRepository;

public final class BlogViewModel_Factory implements Factory<BlogViewModel> {
  private final Provider<BlogRepository> repositoryProvider;

  public BlogViewModel_Factory(Provider<BlogRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public BlogViewModel get() {
    // Each call creates a new view model, while the repository it receives depends on that
    // provider's scope.
    return newInstance(repositoryProvider.get());
  }

  public static BlogViewModel_Factory create(
      javax.inject.Provider<BlogRepository> repositoryProvider) {
    // The javax.inject provider is first wrapped into Dagger's Provider type.
    return new BlogViewModel_Factory(Providers.asDaggerProvider(repositoryProvider));
  }

  public static BlogViewModel_Factory create(Provider<BlogRepository> repositoryProvider) {
    return new BlogViewModel_Factory(repositoryProvider);
  }

  public static BlogViewModel newInstance(BlogRepository repository) {
    return new BlogViewModel(repository);
  }
}
