/*
 * A Dagger Factory that produces LoadGiphyMetaUrlUseCase from a MessageService and a
 * CoroutineDispatcher. get resolves both Providers on every call and passes the results to
 * newInstance, which calls the constructor directly.
 */
package com.vallelix.usecase;

import com.vallelix.api.webservice.MessageService;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class LoadGiphyMetaUrlUseCase_Factory implements Factory<LoadGiphyMetaUrlUseCase> {
  private final Provider<MessageService> apiProvider;

  private final Provider<CoroutineDispatcher> dispatcherProvider;

  public LoadGiphyMetaUrlUseCase_Factory(Provider<MessageService> apiProvider,
      Provider<CoroutineDispatcher> dispatcherProvider) {
    this.apiProvider = apiProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public LoadGiphyMetaUrlUseCase get() {
    // The service comes first and the dispatcher second, matching newInstance and the constructor.
    return newInstance(apiProvider.get(), dispatcherProvider.get());
  }

  public static LoadGiphyMetaUrlUseCase_Factory create(Provider<MessageService> apiProvider,
      Provider<CoroutineDispatcher> dispatcherProvider) {
    return new LoadGiphyMetaUrlUseCase_Factory(apiProvider, dispatcherProvider);
  }

  /**
   * Builds the use case from ready values without any Provider lookup.
   */
  public static LoadGiphyMetaUrlUseCase newInstance(MessageService api,
      CoroutineDispatcher dispatcher) {
    return new LoadGiphyMetaUrlUseCase(api, dispatcher);
  }
}
