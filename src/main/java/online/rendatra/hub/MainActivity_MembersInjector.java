/*
 * Sets a MainActivity's okHttpClient field from one provider. injectMembers calls get once per
 * injection and passes the result to the static injectOkHttpClient, which assigns the field
 * directly. create accepts either a Dagger or a javax provider and wraps the latter with
 * Providers.asDaggerProvider.
 */
package online.rendatra.hub;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

import okhttp3.OkHttpClient;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
    private final Provider<OkHttpClient> okHttpClientProvider;

    public MainActivity_MembersInjector(Provider<OkHttpClient> okHttpClientProvider) {
        this.okHttpClientProvider = okHttpClientProvider;
    }

    public static MembersInjector<MainActivity> create(Provider<OkHttpClient> okHttpClientProvider) {
        return new MainActivity_MembersInjector(okHttpClientProvider);
    }

    public static MembersInjector<MainActivity> create(javax.inject.Provider<OkHttpClient> okHttpClientProvider) {
        return new MainActivity_MembersInjector(Providers.asDaggerProvider(okHttpClientProvider));
    }

    @Override // dagger.MembersInjector
    public void injectMembers(MainActivity instance) {
        // The provider is asked on every call, so reinjecting fetches the client again.
        injectOkHttpClient(instance, this.okHttpClientProvider.get());
    }

    public static void injectOkHttpClient(MainActivity instance, OkHttpClient okHttpClient) {
        instance.okHttpClient = okHttpClient;
    }
}
