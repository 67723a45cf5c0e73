/*
 * Builds FeedbackViewModel objects for dependency injection: the constructor keeps one provider
 * for the repository and one for the token manager, and each get() call pulls a value from both
 * and hands them to newInstance, which calls the FeedbackViewModel constructor.
 */
package online.rendatra.hub.ui.feedback;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import online.rendatra.hub.core.datastore.TokenManager;
import online.rendatra.hub.data.repository.FeedbackRepository;

public final class FeedbackViewModel_Factory implements Factory<FeedbackViewModel> {
  private final Provider<FeedbackRepository> repositoryProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  public FeedbackViewModel_Factory(Provider<FeedbackRepository> repositoryProvider,
      Provider<TokenManager> tokenManagerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.tokenManagerProvider = tokenManagerProvider;
  }

  @Override
  public FeedbackViewModel get() {
    // Providers are read in constructor-argument order, repository first; whether the values are
    // shared between view models depends on how each dependency is bound.
    return newInstance(repositoryProvider.get(), tokenManagerProvider.get());
  }

  /**
   * Wraps javax.inject providers as Dagger providers so both overloads build the same kind of
   * factory.
   */
  public static FeedbackViewModel_Factory create(
      javax.inject.Provider<FeedbackRepository> repositoryProvider,
      javax.inject.Provider<TokenManager> tokenManagerProvider) {
    return new FeedbackViewModel_Factory(Providers.asDaggerProvider(repositoryProvider), Providers.asDaggerProvider(tokenManagerProvider));
  }

  public static FeedbackViewModel_Factory create(Provider<FeedbackRepository> repositoryProvider,
      Provider<TokenManager> tokenManagerProvider) {
    return new FeedbackViewModel_Factory(repositoryProvider, tokenManagerProvider);
  }

  public static FeedbackViewModel newInstance(FeedbackRepository repository,
      TokenManager tokenManager) {
    return new FeedbackViewModel(repository, tokenManager);
  }
}
