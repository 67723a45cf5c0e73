/*
 * Builds NoticeRepository objects from an OkHttpClient, a Json instance and a NoticeManager. It
 * takes the HTTP client itself rather than a service interface, so the repository receives the
 * client directly. The constructor stores the three providers, and get() resolves them in order
 * and passes them to newInstance.
 */
package online.rendatra.hub.data.repository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

import online.rendatra.hub.core.datastore.NoticeManager;

public final class NoticeRepository_Factory implements Factory<NoticeRepository> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Json> jsonProvider;

  private final Provider<NoticeManager> noticeManagerProvider;

  public NoticeRepository_Factory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Json> jsonProvider, Provider<NoticeManager> noticeManagerProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.jsonProvider = jsonProvider;
    this.noticeManagerProvider = noticeManagerProvider;
  }

  @Override
  public NoticeRepository get() {
    // Each call produces a new repository; the client and the Json instance are shared across
    // repositories only if their providers return the same objects.
    return newInstance(okHttpClientProvider.get(), jsonProvider.get(), noticeManagerProvider.get());
  }

  public static NoticeRepository_Factory create(
      javax.inject.Provider<OkHttpClient> okHttpClientProvider,
      javax.inject.Provider<Json> jsonProvider,
      javax.inject.Provider<NoticeManager> noticeManagerProvider) {
    // Adapts the javax.inject providers to Dagger's provider type before storing them.
    return new NoticeRepository_Factory(Providers.asDaggerProvider(okHttpClientProvider), Providers.asDaggerProvider(jsonProvider), Providers.asDaggerProvider(noticeManagerProvider));
  }

  public static NoticeRepository_Factory create(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Json> jsonProvider, Provider<NoticeManager> noticeManagerProvider) {
    return new NoticeRepository_Factory(okHttpClientProvider, jsonProvider, noticeManagerProvider);
  }

  /**
   * Builds a repository straight from values the caller already holds, without any provider.
   */
  public static NoticeRepository newInstance(OkHttpClient okHttpClient, Json json,
      NoticeManager noticeManager) {
    return new NoticeRepository(okHttpClient, json, noticeManager);
  }
}
