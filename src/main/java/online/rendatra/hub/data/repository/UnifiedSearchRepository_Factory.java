package online.rendatra.hub.data.repository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import online.rendatra.hub.core.database.BlogPostDao;
import online.rendatra.hub.core.database.MemoDao;
import online.rendatra.hub.core.database.TodoDao;
import online.rendatra.hub.core.datastore.TokenManager;

public final class UnifiedSearchRepository_Factory implements Factory<UnifiedSearchRepository> {
  private final Provider<MemoDao> memoDaoProvider;

  private final Provider<TodoDao> todoDaoProvider;

  private final Provider<BlogPostDao> blogPostDaoProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  public UnifiedSearchRepository_Factory(Provider<MemoDao> memoDaoProvider,
      Provider<TodoDao> todoDaoProvider, Provider<BlogPostDao> blogPostDaoProvider,
      Provider<TokenManager> tokenManagerProvider) {
    this.memoDaoProvider = memoDaoProvider;
    this.todoDaoProvider = todoDaoProvider;
    this.blogPostDaoProvider = blogPostDaoProvider;
    this.tokenManagerProvider = tokenManagerProvider;
  }

  @Override
  public UnifiedSearchRepository get() {
    // Each get call queries all four providers in field order and returns a fresh repository. A
    // provider that throws stops construction before the constructor runs.
    return newInstance(memoDaoProvider.get(), todoDaoProvider.get(), blogPostDaoProvider.get(), tokenManagerProvider.get());
  }

  public static UnifiedSearchRepository_Factory create(javax.inject.Provider<MemoDao> memoDaoProvider,
      javax.inject.Provider<TodoDao> todoDaoProvider,
      javax.inject.Provider<BlogPostDao> blogPostDaoProvider,
      javax.inject.Provider<TokenManager> tokenManagerProvider) {
    // Overload for javax.inject providers; wrapping them lets both create overloads build the same
    // kind of factory.
    return new UnifiedSearchRepository_Factory(Providers.asDaggerProvider(memoDaoProvider), Providers.asDaggerProvider(todoDaoProvider), Providers.asDaggerProvider(blogPostDaoProvider), Providers.asDaggerProvider(tokenManagerProvider));
  }

  public static UnifiedSearchRepository_Factory create(Provider<MemoDao> memoDaoProvider,
      Provider<TodoDao> todoDaoProvider, Provider<BlogPostDao> blogPostDaoProvider,
      Provider<TokenManager> tokenManagerProvider) {
    return new UnifiedSearchRepository_Factory(memoDaoProvider, todoDaoProvider, blogPostDaoProvider, tokenManagerProvider);
  }

  /**
   * Direct construction path for dependencies that are already resolved, with the argument order
   * matching the repository constructor.
   */
  public static UnifiedSearchRepository newInstance(MemoDao memoDao, TodoDao todoDao,
      BlogPostDao blogPostDao, TokenManager tokenManager) {
    return new UnifiedSearchRepository(memoDao, todoDao, blogPostDao, tokenManager);
  }
}
