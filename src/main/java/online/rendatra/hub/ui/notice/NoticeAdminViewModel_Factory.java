/*
 * Builds NoticeAdminViewModel objects for dependency injection: the constructor keeps a notice
 * repository provider and a token manager provider, and each get() call reads a value from both
 * and hands them to newInstance, which calls the NoticeAdminViewModel constructor.
 */
package online.rendatra.hub.ui.notice;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import online.rendatra.hub.core.datastore.TokenManager;
import online.rendatra.hub.data.repository.NoticeRepository;

public final class NoticeAdminViewModel_Factory implements Factory<NoticeAdminViewModel> {
  private final Provider<NoticeRepository> noticeRepositoryProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  public NoticeAdminViewModel_Factory(Provider<NoticeRepository> noticeRepositoryProvider,
      Provider<TokenManager> tokenManagerProvider) {
    this.noticeRepositoryProvider = noticeRepositoryProvider;
    this.tokenManagerProvider = tokenManagerProvider;
  }

  @Override
  public NoticeAdminViewModel get() {
    // The repository is read before the token manager, matching the constructor's parameter order.
    return newInstance(noticeRepositoryProvider.get(), tokenManagerProvider.get());
  }

  /**
   * Wraps each javax.inject provider with Providers.asDaggerProvider, then builds the same factory
   * as the Dagger-provider overload.
   */
  public static NoticeAdminViewModel_Factory create(
      javax.inject.Provider<NoticeRepository> noticeRepositoryProvider,
      javax.inject.Provider<TokenManager> tokenManagerProvider) {
    return new NoticeAdminViewModel_Factory(Providers.asDaggerProvider(noticeRepositoryProvider), Providers.asDaggerProvider(tokenManagerProvider));
  }

  public static NoticeAdminViewModel_Factory create(
      Provider<NoticeRepository> noticeRepositoryProvider,
      Provider<TokenManager> tokenManagerProvider) {
    return new NoticeAdminViewModel_Factory(noticeRepositoryProvider, tokenManagerProvider);
  }

  /**
   * Callable without providers when both dependencies are already at hand.
   */
  public static NoticeAdminViewModel newInstance(NoticeRepository noticeRepository,
      TokenManager tokenManager) {
    return new NoticeAdminViewModel(noticeRepository, tokenManager);
  }
}
