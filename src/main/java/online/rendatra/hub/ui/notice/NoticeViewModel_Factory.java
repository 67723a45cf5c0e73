/*
 * Builds NoticeViewModel objects for dependency injection: the constructor keeps a notice
 * repository provider and a notice manager provider, and each get() call reads a value from both
 * and hands them to newInstance, which calls the NoticeViewModel constructor.
 */
package online.rendatra.hub.ui.notice;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import online.rendatra.hub.core.datastore.NoticeManager;
import online.rendatra.hub.data.repository.NoticeRepository;

public final class NoticeViewModel_Factory implements Factory<NoticeViewModel> {
  private final Provider<NoticeRepository> noticeRepositoryProvider;

  private final Provider<NoticeManager> noticeManagerProvider;

  public NoticeViewModel_Factory(Provider<NoticeRepository> noticeRepositoryProvider,
      Provider<NoticeManager> noticeManagerProvider) {
    this.noticeRepositoryProvider = noticeRepositoryProvider;
    this.noticeManagerProvider = noticeManagerProvider;
  }

  @Override
  public NoticeViewModel get() {
    // The repository is read before the notice manager, matching the constructor's parameter
    // order.
    return newInstance(noticeRepositoryProvider.get(), noticeManagerProvider.get());
  }

  /**
   * Wraps each javax.inject provider with Providers.asDaggerProvider, then builds the same factory
   * as the Dagger-provider overload.
   */
  public static NoticeViewModel_Factory create(
      javax.inject.Provider<NoticeRepository> noticeRepositoryProvider,
      javax.inject.Provider<NoticeManager> noticeManagerProvider) {
    return new NoticeViewModel_Factory(Providers.asDaggerProvider(noticeRepositoryProvider), Providers.asDaggerProvider(noticeManagerProvider));
  }

  public static NoticeViewModel_Factory create(
      Provider<NoticeRepository> noticeRepositoryProvider,
      Provider<NoticeManager> noticeManagerProvider) {
    return new NoticeViewModel_Factory(noticeRepositoryProvider, noticeManagerProvider);
  }

  /**
   * Callable without providers when both dependencies are already at hand.
   */
  public static NoticeViewModel newInstance(NoticeRepository noticeRepository,
      NoticeManager noticeManager) {
    return new NoticeViewModel(noticeRepository, noticeManager);
  }
}
