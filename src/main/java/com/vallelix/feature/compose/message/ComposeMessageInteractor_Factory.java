/*
 * Builds ComposeMessageInteractor objects from fourteen Providers, covering a coroutine
 * dispatcher, repositories, use cases, a StringProvider and an uploads delegate. create stores the
 * Providers in a new factory. get then resolves every Provider and passes the fourteen values to
 * newInstance, which calls the interactor constructor. newInstance is public and static, so a
 * caller that already holds the resolved values can build an interactor without a factory. Nothing
 * is cached here, so each get() call returns a new ComposeMessageInteractor.
 */
package com.vallelix.feature.compose.message;

import com.vallelix.feature.uploads.UploadsInteractorDelegate;
import com.vallelix.storage.repository.ComposeRepository;
import com.vallelix.storage.repository.GroupRepository;
import com.vallelix.storage.repository.MessageRepository;
import com.vallelix.storage.repository.UserRepository;
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo;
import com.vallelix.usecase.GetUsersUseCaseCo;
import com.vallelix.usecase.LoadDefaultRecipientUseCase;
import com.vallelix.usecase.LoadGiphyMetaUrlUseCase;
import com.vallelix.usecase.LoadMetaUrlUseCase;
import com.vallelix.usecase.SendMessageUseCase;
import com.vallelix.usecase.StringProvider;
import com.vallelix.usecase.UpdateComposeMessageBodyUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class ComposeMessageInteractor_Factory implements Factory<ComposeMessageInteractor> {
  /**
   * This is one of fourteen final Provider fields, one per constructor parameter of
   * ComposeMessageInteractor. They are set once in the constructor, so a given factory always
   * resolves from the same Providers.
   */
  private final Provider<CoroutineDispatcher> dispatcherProvider;

  private final Provider<ComposeRepository> composeRepositoryProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<LoadMetaUrlUseCase> loadMetaUrlUseCaseProvider;

  private final Provider<LoadGiphyMetaUrlUseCase> loadGiphyMetaUrlUseCaseProvider;

  private final Provider<GetUsersUseCaseCo> getUsersUseCaseProvider;

  private final Provider<SendMessageUseCase> sendMessageUseCaseProvider;

  private final Provider<UpdateComposeMessageBodyUseCase> updateComposeMessageBodyUseCaseProvider;

  private final Provider<LoadDefaultRecipientUseCase> loadDefaultRecipientUseCaseProvider;

  private final Provider<FeatureToggleRepositoryCo> featureToggleRepositoryCoProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  /**
   * Unlike the other fields, this name has no Provider suffix. It is still a
   * Provider<StringProvider> and is resolved with get() like the rest.
   */
  private final Provider<StringProvider> stringProvider;

  private final Provider<UploadsInteractorDelegate> uploadsInteractorDelegateProvider;

  /**
   * Stores the Providers without checking them. A null Provider is only noticed when get()
   * dereferences it and throws a NullPointerException.
   */
  public ComposeMessageInteractor_Factory(Provider<CoroutineDispatcher> dispatcherProvider,
      Provider<ComposeRepository> composeRepositoryProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<LoadMetaUrlUseCase> loadMetaUrlUseCaseProvider,
      Provider<LoadGiphyMetaUrlUseCase> loadGiphyMetaUrlUseCaseProvider,
      Provider<GetUsersUseCaseCo> getUsersUseCaseProvider,
      Provider<SendMessageUseCase> sendMessageUseCaseProvider,
      Provider<UpdateComposeMessageBodyUseCase> updateComposeMessageBodyUseCaseProvider,
      Provider<LoadDefaultRecipientUseCase> loadDefaultRecipientUseCaseProvider,
      Provider<FeatureToggleRepositoryCo> featureToggleRepositoryCoProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider, Provider<StringProvider> stringProvider,
      Provider<UploadsInteractorDelegate> uploadsInteractorDelegateProvider) {
    this.dispatcherProvider = dispatcherProvider;
    this.composeRepositoryProvider = composeRepositoryProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.loadMetaUrlUseCaseProvider = loadMetaUrlUseCaseProvider;
    this.loadGiphyMetaUrlUseCaseProvider = loadGiphyMetaUrlUseCaseProvider;
    this.getUsersUseCaseProvider = getUsersUseCaseProvider;
    this.sendMessageUseCaseProvider = sendMessageUseCaseProvider;
    this.updateComposeMessageBodyUseCaseProvider = updateComposeMessageBodyUseCaseProvider;
    this.loadDefaultRecipientUseCaseProvider = loadDefaultRecipientUseCaseProvider;
    this.featureToggleRepositoryCoProvider = featureToggleRepositoryCoProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.stringProvider = stringProvider;
    this.uploadsInteractorDelegateProvider = uploadsInteractorDelegateProvider;
  }

  @Override
  public ComposeMessageInteractor get() {
    return newInstance(dispatcherProvider.get(), composeRepositoryProvider.get(), messageRepositoryProvider.get(), loadMetaUrlUseCaseProvider.get(), loadGiphyMetaUrlUseCaseProvider.get(), getUsersUseCaseProvider.get(), sendMessageUseCaseProvider.get(), updateComposeMessageBodyUseCaseProvider.get(), loadDefaultRecipientUseCaseProvider.get(), featureToggleRepositoryCoProvider.get(), groupRepositoryProvider.get(), userRepositoryProvider.get(), stringProvider.get(), uploadsInteractorDelegateProvider.get());
  }

  /**
   * Static counterpart of the constructor. It takes the same fourteen Providers in the same order
   * and forwards them unchanged.
   */
  public static ComposeMessageInteractor_Factory create(
      Provider<CoroutineDispatcher> dispatcherProvider,
      Provider<ComposeRepository> composeRepositoryProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<LoadMetaUrlUseCase> loadMetaUrlUseCaseProvider,
      Provider<LoadGiphyMetaUrlUseCase> loadGiphyMetaUrlUseCaseProvider,
      Provider<GetUsersUseCaseCo> getUsersUseCaseProvider,
      Provider<SendMessageUseCase> sendMessageUseCaseProvider,
      Provider<UpdateComposeMessageBodyUseCase> updateComposeMessageBodyUseCaseProvider,
      Provider<LoadDefaultRecipientUseCase> loadDefaultRecipientUseCaseProvider,
      Provider<FeatureToggleRepositoryCo> featureToggleRepositoryCoProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider, Provider<StringProvider> stringProvider,
      Provider<UploadsInteractorDelegate> uploadsInteractorDelegateProvider) {
    return new ComposeMessageInteractor_Factory(dispatcherProvider, composeRepositoryProvider, messageRepositoryProvider, loadMetaUrlUseCaseProvider, loadGiphyMetaUrlUseCaseProvider, getUsersUseCaseProvider, sendMessageUseCaseProvider, updateComposeMessageBodyUseCaseProvider, loadDefaultRecipientUseCaseProvider, featureToggleRepositoryCoProvider, groupRepositoryProvider, userRepositoryProvider, stringProvider, uploadsInteractorDelegateProvider);
  }

  /**
   * Does no resolving of its own and passes its fourteen values straight to the
   * ComposeMessageInteractor constructor. Adding or reordering a constructor parameter means
   * changing this signature, the call in get(), create and the factory constructor together.
   */
  public static ComposeMessageInteractor newInstance(CoroutineDispatcher dispatcher,
      ComposeRepository composeRepository, MessageRepository messageRepository,
      LoadMetaUrlUseCase loadMetaUrlUseCase,
      LoadGiphyMetaUrlUseCase loadGiphyMetaUrlUseCase, GetUsersUseCaseCo getUsersUseCase,
      SendMessageUseCase sendMessageUseCase,
      UpdateComposeMessageBodyUseCase updateComposeMessageBodyUseCase,
      LoadDefaultRecipientUseCase loadDefaultRecipientUseCase,
      FeatureToggleRepositoryCo featureToggleRepositoryCo, GroupRepository groupRepository,
      UserRepository userRepository, StringProvider stringProvider,
      UploadsInteractorDelegate uploadsInteractorDelegate) {
    return new ComposeMessageInteractor(dispatcher, composeRepository, messageRepository, loadMetaUrlUseCase, loadGiphyMetaUrlUseCase, getUsersUseCase, sendMessageUseCase, updateComposeMessageBodyUseCase, loadDefaultRecipientUseCase, featureToggleRepositoryCo, groupRepository, userRepository, stringProvider, uploadsInteractorDelegate);
  }
}
