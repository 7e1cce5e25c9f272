/*
 * Builds CustomPageInteractor instances for Dagger from nine providers: a fetch use case, an HTML
 * body delegate, a feature toggle repository, a journeys repository, an IO coroutine dispatcher, a
 * message repository, a message translation repository, a translate use case and a clock. The
 * constructor and create only store the providers, and nothing is resolved until get runs. get
 * pulls one value from each provider and passes them to newInstance. newInstance is the one place
 * that calls the interactor constructor, so its argument order must match that constructor.
 */
package com.vallelix.ui.activities.custompage;

import com.vallelix.feature.journeys.JourneysRepository;
import com.vallelix.storage.repository.MessageRepository;
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo;
import com.vallelix.storage.repository.message.MessageTranslationRepository;
import com.vallelix.usecase.FetchCustomPageUseCase;
import com.vallelix.usecase.TranslatePageUseCase;
import com.vallelix.viewmodel.delegates.htmlbody.HtmlBodyInteractorDelegateCo;

import dagger.internal.Factory;

import java.time.Clock;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class CustomPageInteractor_Factory implements Factory<CustomPageInteractor> {
  private final Provider<FetchCustomPageUseCase> fetchCustomPageUseCaseProvider;

  private final Provider<HtmlBodyInteractorDelegateCo> htmlBodyInteractorDelegateProvider;

  private final Provider<FeatureToggleRepositoryCo> featureToggleRepositoryCoProvider;

  private final Provider<JourneysRepository> journeysRepositoryProvider;

  /**
   * The value from this provider goes into the ioDispatcher position of the interactor
   * constructor, and the Provider type alone does not say which dispatcher that is.
   */
  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<MessageTranslationRepository> messageTranslationRepositoryProvider;

  private final Provider<TranslatePageUseCase> translatePageUseCaseProvider;

  /**
   * Supplies the java.time Clock handed to the interactor as its last constructor argument.
   */
  private final Provider<Clock> clockProvider;

  /**
   * Stores the nine providers without calling any of them, so building the factory creates no
   * dependencies.
   */
  public CustomPageInteractor_Factory(
      Provider<FetchCustomPageUseCase> fetchCustomPageUseCaseProvider,
      Provider<HtmlBodyInteractorDelegateCo> htmlBodyInteractorDelegateProvider,
      Provider<FeatureToggleRepositoryCo> featureToggleRepositoryCoProvider,
      Provider<JourneysRepository> journeysRepositoryProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<MessageTranslationRepository> messageTranslationRepositoryProvider,
      Provider<TranslatePageUseCase> translatePageUseCaseProvider, Provider<Clock> clockProvider) {
    this.fetchCustomPageUseCaseProvider = fetchCustomPageUseCaseProvider;
    this.htmlBodyInteractorDelegateProvider = htmlBodyInteractorDelegateProvider;
    this.featureToggleRepositoryCoProvider = featureToggleRepositoryCoProvider;
    this.journeysRepositoryProvider = journeysRepositoryProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.messageTranslationRepositoryProvider = messageTranslationRepositoryProvider;
    this.translatePageUseCaseProvider = translatePageUseCaseProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public CustomPageInteractor get() {
    // Calls get on every provider in constructor order each time it runs, so each call yields a
    // new interactor. Whether the dependencies inside it are new or shared depends on how each
    // provider is scoped.
    return newInstance(fetchCustomPageUseCaseProvider.get(), htmlBodyInteractorDelegateProvider.get(), featureToggleRepositoryCoProvider.get(), journeysRepositoryProvider.get(), ioDispatcherProvider.get(), messageRepositoryProvider.get(), messageTranslationRepositoryProvider.get(), translatePageUseCaseProvider.get(), clockProvider.get());
  }

  /**
   * Static entry point equivalent to the constructor, taking the providers in the same order and
   * returning a new factory.
   */
  public static CustomPageInteractor_Factory create(
      Provider<FetchCustomPageUseCase> fetchCustomPageUseCaseProvider,
      Provider<HtmlBodyInteractorDelegateCo> htmlBodyInteractorDelegateProvider,
      Provider<FeatureToggleRepositoryCo> featureToggleRepositoryCoProvider,
      Provider<JourneysRepository> journeysRepositoryProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<MessageTranslationRepository> messageTranslationRepositoryProvider,
      Provider<TranslatePageUseCase> translatePageUseCaseProvider, Provider<Clock> clockProvider) {
    return new CustomPageInteractor_Factory(fetchCustomPageUseCaseProvider, htmlBodyInteractorDelegateProvider, featureToggleRepositoryCoProvider, journeysRepositoryProvider, ioDispatcherProvider, messageRepositoryProvider, messageTranslationRepositoryProvider, translatePageUseCaseProvider, clockProvider);
  }

  /**
   * Builds an interactor from dependencies that are already resolved, so it can be called directly
   * with ready instances and no providers. The arguments reach the interactor constructor
   * unchanged and in the same order.
   */
  public static CustomPageInteractor newInstance(
      FetchCustomPageUseCase fetchCustomPageUseCase,
      HtmlBodyInteractorDelegateCo htmlBodyInteractorDelegate,
      FeatureToggleRepositoryCo featureToggleRepositoryCo, JourneysRepository journeysRepository,
      CoroutineDispatcher ioDispatcher, MessageRepository messageRepository,
      MessageTranslationRepository messageTranslationRepository,
      TranslatePageUseCase translatePageUseCase, Clock clock) {
    return new CustomPageInteractor(fetchCustomPageUseCase, htmlBodyInteractorDelegate, featureToggleRepositoryCo, journeysRepository, ioDispatcher, messageRepository, messageTranslationRepository, translatePageUseCase, clock);
  }
}
