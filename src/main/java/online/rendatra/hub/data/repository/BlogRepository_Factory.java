/*
 * Builds BlogRepository objects from a BlogAndPublicApiService and a BlogPostDao. It keeps one
 * provider for each and resolves both only when get() is called. Both create overloads end in the
 * constructor, and newInstance is the single call site of the repository constructor.
 */
package online.rendatra.hub.data.repository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import online.rendatra.hub.core.database.BlogPostDao;
import online.rendatra.hub.data.api.BlogAndPublicApiService;

public final class BlogRepository_Factory implements Factory<BlogRepository> {
  private final Provider<BlogAndPublicApiService> apiServiceProvider;

  private final Provider<BlogPostDao> blogPostDaoProvider;

  public BlogRepository_Factory(Provider<BlogAndPublicApiService> apiServiceProvider,
      Provider<BlogPostDao> blogPostDaoProvider) {
    this.apiServiceProvider = apiServiceProvider;
    this.blogPostDaoProvider = blogPostDaoProvider;
  }

  @Override
  public BlogRepository get() {
    // The API service is resolved before the DAO, matching the repository constructor's parameter
    // order; each call yields a new repository.
    return newInstance(apiServiceProvider.get(), blogPostDaoProvider.get());
  }

  public static BlogRepository_Factory create(
      javax.inject.Provider<BlogAndPublicApiService> apiServiceProvider,
      javax.inject.Provider<BlogPostDao> blogPostDaoProvider) {
    // Adapts standard javax.inject providers to Dagger's provider type, so both kinds of caller
    // reach the same constructor.
    return new BlogRepository_Factory(Providers.asDaggerProvider(apiServiceProvider), Providers.asDaggerProvider(blogPostDaoProvider));
  }

  public static BlogRepository_Factory create(Provider<BlogAndPublicApiService> apiServiceProvider,
      Provider<BlogPostDao> blogPostDaoProvider) {
    return new BlogRepository_Factory(apiServiceProvider, blogPostDaoProvider);
  }

  public static BlogRepository newInstance(BlogAndPublicApiService apiService,
      BlogPostDao blogPostDao) {
    return new BlogRepository(apiService, blogPostDao);
  }
}
