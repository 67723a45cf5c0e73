package online.rendatra.hub.data.repository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class MemoToTaskUseCase_Factory implements Factory<MemoToTaskUseCase> {
  private final Provider<TodoRepository> todoRepositoryProvider;

  private final Provider<DeepSeekAiRepository> deepSeekAiRepositoryProvider;

  public MemoToTaskUseCase_Factory(Provider<TodoRepository> todoRepositoryProvider,
      Provider<DeepSeekAiRepository> deepSeekAiRepositoryProvider) {
    this.todoRepositoryProvider = todoRepositoryProvider;
    this.deepSeekAiRepositoryProvider = deepSeekAiRepositoryProvider;
  }

  @Override
  public MemoToTaskUseCase get() {
    // Resolving either repository may in turn build it through its own providers, so a failure in
    // one of their dependencies appears at this call.
    return newInstance(todoRepositoryProvider.get(), deepSeekAiRepositoryProvider.get());
  }

  public static MemoToTaskUseCase_Factory create(
      javax.inject.Provider<TodoRepository> todoRepositoryProvider,
      javax.inject.Provider<DeepSeekAiRepository> deepSeekAiRepositoryProvider) {
    // Adapts both javax.inject providers to Dagger's provider type so this overload reaches the
    // same constructor as the other.
    return new MemoToTaskUseCase_Factory(Providers.asDaggerProvider(todoRepositoryProvider), Providers.asDaggerProvider(deepSeekAiRepositoryProvider));
  }

  public static MemoToTaskUseCase_Factory create(
      Provider<TodoRepository> todoRepositoryProvider,
      Provider<DeepSeekAiRepository> deepSeekAiRepositoryProvider) {
    return new MemoToTaskUseCase_Factory(todoRepositoryProvider, deepSeekAiRepositoryProvider);
  }

  public static MemoToTaskUseCase newInstance(TodoRepository todoRepository,
      DeepSeekAiRepository deepSeekAiRepository) {
    return new MemoToTaskUseCase(todoRepository, deepSeekAiRepository);
  }
}
