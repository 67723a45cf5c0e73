/*
 * Builds OpsDashboardViewModel instances for the dependency graph. The factory keeps one
 * repository provider; each get() asks that provider for an OpsRepository and hands it to
 * newInstance, which calls the view model's constructor.
 */
package online.rendatra.hub.ui.ops;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import online.rendatra.hub.data.repository.OpsRepository;

public final class OpsDashboardViewModel_Factory implements Factory<OpsDashboardViewModel> {
  private final Provider<OpsRepository> opsRepositoryProvider;

  public OpsDashboardViewModel_Factory(Provider<OpsRepository> opsRepositoryProvider) {
    this.opsRepositoryProvider = opsRepositoryProvider;
  }

  @Override
  public OpsDashboardViewModel get() {
    return newInstance(opsRepositoryProvider.get());
  }

  public static OpsDashboardViewModel_Factory create(
      javax.inject.Provider<OpsRepository> opsRepositoryProvider) {
    // A javax.inject provider is wrapped by Providers.asDaggerProvider so the stored field has
    // Dagger's own Provider type.
    return new OpsDashboardViewModel_Factory(Providers.asDaggerProvider(opsRepositoryProvider));
  }

  public static OpsDashboardViewModel_Factory create(
      Provider<OpsRepository> opsRepositoryProvider) {
    return new OpsDashboardViewModel_Factory(opsRepositoryProvider);
  }

  public static OpsDashboardViewModel newInstance(OpsRepository opsRepository) {
    return new OpsDashboardViewModel(opsRepository);
  }
}
