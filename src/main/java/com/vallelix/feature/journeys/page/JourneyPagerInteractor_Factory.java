/*
 * Supplies JourneyPagerInteractor instances. The factory keeps a JourneysRepository provider and,
 * on each get(), resolves it and constructs a new interactor via newInstance.
 */
package com.vallelix.feature.journeys.page;

import com.vallelix.feature.journeys.JourneysRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JourneyPagerInteractor_Factory implements Factory<JourneyPagerInteractor> {
  private final Provider<JourneysRepository> journeysRepositoryProvider;

  public JourneyPagerInteractor_Factory(Provider<JourneysRepository> journeysRepositoryProvider) {
    this.journeysRepositoryProvider = journeysRepositoryProvider;
  }

  @Override
  public JourneyPagerInteractor get() {
    return newInstance(journeysRepositoryProvider.get());
  }

  public static JourneyPagerInteractor_Factory create(
      Provider<JourneysRepository> journeysRepositoryProvider) {
    return new JourneyPagerInteractor_Factory(journeysRepositoryProvider);
  }

  /**
   * Static so that a caller already holding a repository can build the interactor without wrapping
   * it in a provider.
   */
  public static JourneyPagerInteractor newInstance(JourneysRepository journeysRepository) {
    return new JourneyPagerInteractor(journeysRepository);
  }
}
