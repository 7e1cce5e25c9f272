/*
 * Builds a JourneyListInteractor from two providers, one for a FetchAndStoreJourneysUseCase and
 * one for a JourneysRepository. create wraps the providers once. Each get() then resolves both and
 * passes them to newInstance, which calls the constructor directly and can also be used by code
 * that already holds the two objects.
 */
package com.vallelix.feature.journeys.list;

import com.vallelix.feature.journeys.FetchAndStoreJourneysUseCase;
import com.vallelix.feature.journeys.JourneysRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JourneyListInteractor_Factory implements Factory<JourneyListInteractor> {
  private final Provider<FetchAndStoreJourneysUseCase> fetchAndStoreJourneysUseCaseProvider;

  private final Provider<JourneysRepository> journeysRepositoryProvider;

  public JourneyListInteractor_Factory(
      Provider<FetchAndStoreJourneysUseCase> fetchAndStoreJourneysUseCaseProvider,
      Provider<JourneysRepository> journeysRepositoryProvider) {
    this.fetchAndStoreJourneysUseCaseProvider = fetchAndStoreJourneysUseCaseProvider;
    this.journeysRepositoryProvider = journeysRepositoryProvider;
  }

  @Override
  public JourneyListInteractor get() {
    // Both dependencies are resolved in the constructor's argument order, use case first and
    // repository second. Swapping them would not compile, because the parameter types differ.
    return newInstance(fetchAndStoreJourneysUseCaseProvider.get(), journeysRepositoryProvider.get());
  }

  public static JourneyListInteractor_Factory create(
      Provider<FetchAndStoreJourneysUseCase> fetchAndStoreJourneysUseCaseProvider,
      Provider<JourneysRepository> journeysRepositoryProvider) {
    return new JourneyListInteractor_Factory(fetchAndStoreJourneysUseCaseProvider, journeysRepositoryProvider);
  }

  /**
   * Bypasses the providers entirely, so no lookup or scoping is applied to the arguments given
   * here.
   */
  public static JourneyListInteractor newInstance(
      FetchAndStoreJourneysUseCase fetchAndStoreJourneysUseCase,
      JourneysRepository journeysRepository) {
    return new JourneyListInteractor(fetchAndStoreJourneysUseCase, journeysRepository);
  }
}
