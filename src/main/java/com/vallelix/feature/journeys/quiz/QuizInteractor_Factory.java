/*
 * Makes QuizInteractor instances by resolving the held JourneysRepository provider on each get()
 * and passing the repository to the constructor via newInstance.
 */
package com.vallelix.feature.journeys.quiz;

import com.vallelix.feature.journeys.JourneysRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class QuizInteractor_Factory implements Factory<QuizInteractor> {
  private final Provider<JourneysRepository> journeysRepositoryProvider;

  public QuizInteractor_Factory(Provider<JourneysRepository> journeysRepositoryProvider) {
    this.journeysRepositoryProvider = journeysRepositoryProvider;
  }

  @Override
  public QuizInteractor get() {
    // The lookup happens per call, so a provider that yields different repositories gives each
    // interactor its own.
    return newInstance(journeysRepositoryProvider.get());
  }

  public static QuizInteractor_Factory create(
      Provider<JourneysRepository> journeysRepositoryProvider) {
    return new QuizInteractor_Factory(journeysRepositoryProvider);
  }

  public static QuizInteractor newInstance(JourneysRepository journeysRepository) {
    return new QuizInteractor(journeysRepository);
  }
}
