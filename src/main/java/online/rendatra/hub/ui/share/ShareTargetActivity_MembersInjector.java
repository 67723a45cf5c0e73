package online.rendatra.hub.ui.share;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

import online.rendatra.hub.core.datastore.TokenManager;
import online.rendatra.hub.data.repository.MemosRepository;
import online.rendatra.hub.data.repository.TodoRepository;

public final class ShareTargetActivity_MembersInjector implements MembersInjector<ShareTargetActivity> {
    /**
     * Providers are stored rather than instances, so every injectMembers call asks again; whether
     * that returns a shared or a fresh object depends on each provider's scope.
     */
    private final Provider<MemosRepository> memosRepositoryProvider;

    private final Provider<TodoRepository> todoRepositoryProvider;

    private final Provider<TokenManager> tokenManagerProvider;

    public ShareTargetActivity_MembersInjector(
            Provider<MemosRepository> memosRepositoryProvider,
            Provider<TodoRepository> todoRepositoryProvider,
            Provider<TokenManager> tokenManagerProvider) {
        this.memosRepositoryProvider = memosRepositoryProvider;
        this.todoRepositoryProvider = todoRepositoryProvider;
        this.tokenManagerProvider = tokenManagerProvider;
    }

    /**
     * Builds an injector from Dagger providers exactly as given, with no wrapping.
     */
    public static MembersInjector<ShareTargetActivity> create(
            Provider<MemosRepository> memosRepositoryProvider,
            Provider<TodoRepository> todoRepositoryProvider,
            Provider<TokenManager> tokenManagerProvider) {
        return new ShareTargetActivity_MembersInjector(memosRepositoryProvider, todoRepositoryProvider, tokenManagerProvider);
    }

    /**
     * Overload for javax.inject providers: each one is adapted through Providers.asDaggerProvider
     * before reaching the same constructor, so both create paths give equivalent injectors.
     */
    public static MembersInjector<ShareTargetActivity> create(
            javax.inject.Provider<MemosRepository> memosRepositoryProvider,
            javax.inject.Provider<TodoRepository> todoRepositoryProvider,
            javax.inject.Provider<TokenManager> tokenManagerProvider) {
        return new ShareTargetActivity_MembersInjector(Providers.asDaggerProvider(memosRepositoryProvider),
                Providers.asDaggerProvider(todoRepositoryProvider), Providers.asDaggerProvider(tokenManagerProvider));
    }

    @java.lang.Override()
    public void injectMembers(ShareTargetActivity instance) {
        // Each get() runs at injection time, not at construction, so a provider failure shows up
        // here and leaves any field set before it already assigned.
        injectMemosRepository(instance, memosRepositoryProvider.get());
        injectTodoRepository(instance, todoRepositoryProvider.get());
        injectTokenManager(instance, tokenManagerProvider.get());
    }

    /**
     * Plain assignment with no null check, so passing null clears the field.
     */
    public static void injectMemosRepository(ShareTargetActivity instance,
            MemosRepository memosRepository) {
        instance.memosRepository = memosRepository;
    }

    public static void injectTodoRepository(ShareTargetActivity instance,
            TodoRepository todoRepository) {
        instance.todoRepository = todoRepository;
    }

    public static void injectTokenManager(ShareTargetActivity instance,
            TokenManager tokenManager) {
        instance.tokenManager = tokenManager;
    }
}
