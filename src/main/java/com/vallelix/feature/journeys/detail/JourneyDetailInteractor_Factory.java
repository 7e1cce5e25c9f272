/*
 * Builds a JourneyDetailInteractor by pulling a JourneysRepository from the held provider on each
 * get() call and passing it to the constructor through newInstance.
 */
package com.vallelix.feature.journeys.detail;

import com.vallelix.feature.journeys.JourneysRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JourneyDetailInteractor_Factory implements Factory<JourneyDetailInteractor> {
  private final Provider<JourneysRepository> journeysRepositoryProvider;

  public JourneyDetailInteractor_Factory(Provider<JourneysRepository> journeysRepositoryProvider) {
    this.journeysRepositoryProvider = journeysRepositoryProvider;
  }

  @Override
  public JourneyDetailInteractor get() {
    // The repository is fetched at call time, not when the factory is built, so the provider's own
    // scoping decides whether interactors share one repository.
    return newInstance(journeysRepositoryProvider.get());
  }

  public static JourneyDetailInteractor_Factory create(
      Provider<JourneysRepository> journeysRepositoryProvider) {
    return new JourneyDetailInteractor_Factory(journeysRepositoryProvider);
  }

  public static JourneyDetailInteractor newInstance(JourneysRepository journeysRepository) {
    return new JourneyDetailInteractor(journeysRepository);
  }
}
