/*
 * Creates JourneyCompletionInteractor objects. get() resolves the stored JourneysRepository
 * provider at that moment and forwards the result to newInstance, which runs the constructor.
 */
package com.vallelix.feature.journeys.page.completion;

import com.vallelix.feature.journeys.JourneysRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JourneyCompletionInteractor_Factory implements Factory<JourneyCompletionInteractor> {
  private final Provider<JourneysRepository> journeysRepositoryProvider;

  public JourneyCompletionInteractor_Factory(
      Provider<JourneysRepository> journeysRepositoryProvider) {
    this.journeysRepositoryProvider = journeysRepositoryProvider;
  }

  @Override
  public JourneyCompletionInteractor get() {
    return newInstance(journeysRepositoryProvider.get());
  }

  /**
   * Each call makes a new factory around the given provider. The factory keeps no state beyond
   * that one reference.
   */
  public static JourneyCompletionInteractor_Factory create(
      Provider<JourneysRepository> journeysRepositoryProvider) {
    return new JourneyCompletionInteractor_Factory(journeysRepositoryProvider);
  }

  public static JourneyCompletionInteractor newInstance(JourneysRepository journeysRepository) {
    return new JourneyCompletionInteractor(journeysRepository);
  }
}
