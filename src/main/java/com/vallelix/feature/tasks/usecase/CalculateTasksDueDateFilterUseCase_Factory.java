/*
 * Builds CalculateTasksDueDateFilterUseCase from a single feature toggle repository provider. That
 * provider is resolved on every get call, so each call yields a new use case.
 */
package com.vallelix.feature.tasks.usecase;

import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CalculateTasksDueDateFilterUseCase_Factory implements Factory<CalculateTasksDueDateFilterUseCase> {
  private final Provider<FeatureToggleRepositoryCo> featureToggleRepositoryProvider;

  public CalculateTasksDueDateFilterUseCase_Factory(
      Provider<FeatureToggleRepositoryCo> featureToggleRepositoryProvider) {
    this.featureToggleRepositoryProvider = featureToggleRepositoryProvider;
  }

  @Override
  public CalculateTasksDueDateFilterUseCase get() {
    // The repository is fetched at call time, not when the factory is built.
    return newInstance(featureToggleRepositoryProvider.get());
  }

  public static CalculateTasksDueDateFilterUseCase_Factory create(
      Provider<FeatureToggleRepositoryCo> featureToggleRepositoryProvider) {
    return new CalculateTasksDueDateFilterUseCase_Factory(featureToggleRepositoryProvider);
  }

  /**
   * Accepts the repository directly, so the use case can be built without a provider. The value is
   * passed on unchecked.
   */
  public static CalculateTasksDueDateFilterUseCase newInstance(
      FeatureToggleRepositoryCo featureToggleRepository) {
    return new CalculateTasksDueDateFilterUseCase(featureToggleRepository);
  }
}
