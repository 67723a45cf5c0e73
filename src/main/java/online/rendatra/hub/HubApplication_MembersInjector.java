/*
 * Fills a HubApplication's workerFactory and okHttpClient fields from two providers. injectMembers
 * calls get on each provider once per injection, worker factory first, and hands each value to a
 * static setter that assigns the field directly; those setters can also be called without an
 * injector instance. The two create overloads differ only in provider type, and the javax one is
 * wrapped with Providers.asDaggerProvider.
 */
package online.rendatra.hub;

import androidx.hilt.work.HiltWorkerFactory;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

import okhttp3.OkHttpClient;

public final class HubApplication_MembersInjector implements MembersInjector<HubApplication> {
    private final Provider<HiltWorkerFactory> workerFactoryProvider;
    private final Provider<OkHttpClient> okHttpClientProvider;

    public HubApplication_MembersInjector(Provider<HiltWorkerFactory> workerFactoryProvider, Provider<OkHttpClient> okHttpClientProvider) {
        this.workerFactoryProvider = workerFactoryProvider;
        this.okHttpClientProvider = okHttpClientProvider;
    }

    public static MembersInjector<HubApplication> create(Provider<HiltWorkerFactory> workerFactoryProvider, Provider<OkHttpClient> okHttpClientProvider) {
        return new HubApplication_MembersInjector(workerFactoryProvider, okHttpClientProvider);
    }

    public static MembersInjector<HubApplication> create(javax.inject.Provider<HiltWorkerFactory> workerFactoryProvider, javax.inject.Provider<OkHttpClient> okHttpClientProvider) {
        return new HubApplication_MembersInjector(Providers.asDaggerProvider(workerFactoryProvider), Providers.asDaggerProvider(okHttpClientProvider));
    }

    @Override // dagger.MembersInjector
    public void injectMembers(HubApplication instance) {
        // Each call asks the providers afresh, so whether the same objects come back depends on
        // how the component scopes them.
        injectWorkerFactory(instance, this.workerFactoryProvider.get());
        injectOkHttpClient(instance, this.okHttpClientProvider.get());
    }

    public static void injectWorkerFactory(HubApplication instance, HiltWorkerFactory workerFactory) {
        instance.workerFactory = workerFactory;
    }

    public static void injectOkHttpClient(HubApplication instance, OkHttpClient okHttpClient) {
        instance.okHttpClient = okHttpClient;
    }
}
