/*
 * Builds a QuizViewModel from a QuestionMappers provider and a QuizInteractor provider. get()
 * resolves both on each call and hands them to the constructor via newInstance.
 */
package com.vallelix.feature.journeys.quiz;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class QuizViewModel_Factory implements Factory<QuizViewModel> {
  private final Provider<QuestionMappers> quizMappersProvider;

  private final Provider<QuizInteractor> interactorProvider;

  public QuizViewModel_Factory(Provider<QuestionMappers> quizMappersProvider,
      Provider<QuizInteractor> interactorProvider) {
    this.quizMappersProvider = quizMappersProvider;
    this.interactorProvider = interactorProvider;
  }

  @Override
  public QuizViewModel get() {
    // Resolving interactorProvider in turn resolves whatever that provider depends on. For
    // example, if it is a QuizInteractor_Factory, it fetches a JourneysRepository at this point.
    return newInstance(quizMappersProvider.get(), interactorProvider.get());
  }

  public static QuizViewModel_Factory create(Provider<QuestionMappers> quizMappersProvider,
      Provider<QuizInteractor> interactorProvider) {
    return new QuizViewModel_Factory(quizMappersProvider, interactorProvider);
  }

  public static QuizViewModel newInstance(QuestionMappers quizMappers, QuizInteractor interactor) {
    return new QuizViewModel(quizMappers, interactor);
  }
}
