/*
 * A Dagger Factory that builds LoadUsersUseCase from seven dependencies: three web services, two
 * repositories, a database handler and a coroutine dispatcher. The constructor and create only
 * store the Providers. get resolves all seven at call time and passes them to newInstance in a
 * fixed order, and newInstance forwards them unchanged to the use case constructor. Every get
 * therefore returns a new use case, and if any provider fails to supply a value, the whole call
 * fails.
 */
package com.vallelix.usecase;

import com.vallelix.api.webservice.ChatService;
import com.vallelix.api.webservice.TaskService;
import com.vallelix.api.webservice.UserService;
import com.vallelix.storage.IDBHandler;
import com.vallelix.storage.repository.PresenceDndRepository;
import com.vallelix.storage.repository.UserRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class LoadUsersUseCase_Factory implements Factory<LoadUsersUseCase> {
  private final Provider<UserService> userApiProvider;

  private final Provider<ChatService> chatApiProvider;

  private final Provider<TaskService> taskServiceProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<PresenceDndRepository> presenceDndRepositoryProvider;

  private final Provider<IDBHandler> dbHandlerProvider;

  private final Provider<CoroutineDispatcher> dispatcherProvider;

  /**
   * Nothing is resolved here, so dependencies such as the database handler are obtained only when
   * get is invoked.
   */
  public LoadUsersUseCase_Factory(Provider<UserService> userApiProvider,
      Provider<ChatService> chatApiProvider, Provider<TaskService> taskServiceProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<PresenceDndRepository> presenceDndRepositoryProvider,
      Provider<IDBHandler> dbHandlerProvider, Provider<CoroutineDispatcher> dispatcherProvider) {
    this.userApiProvider = userApiProvider;
    this.chatApiProvider = chatApiProvider;
    this.taskServiceProvider = taskServiceProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.presenceDndRepositoryProvider = presenceDndRepositoryProvider;
    this.dbHandlerProvider = dbHandlerProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public LoadUsersUseCase get() {
    // Each call queries every Provider again, so whether the returned services, repositories and
    // handler are shared depends on the Providers, not on this factory.
    return newInstance(userApiProvider.get(), chatApiProvider.get(), taskServiceProvider.get(), userRepositoryProvider.get(), presenceDndRepositoryProvider.get(), dbHandlerProvider.get(), dispatcherProvider.get());
  }

  /**
   * A static alternative to the constructor that takes the same seven Providers in the same order.
   */
  public static LoadUsersUseCase_Factory create(Provider<UserService> userApiProvider,
      Provider<ChatService> chatApiProvider, Provider<TaskService> taskServiceProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<PresenceDndRepository> presenceDndRepositoryProvider,
      Provider<IDBHandler> dbHandlerProvider, Provider<CoroutineDispatcher> dispatcherProvider) {
    return new LoadUsersUseCase_Factory(userApiProvider, chatApiProvider, taskServiceProvider, userRepositoryProvider, presenceDndRepositoryProvider, dbHandlerProvider, dispatcherProvider);
  }

  /**
   * A direct construction path for callers that already hold resolved dependencies.
   */
  public static LoadUsersUseCase newInstance(UserService userApi, ChatService chatApi,
      TaskService taskService, UserRepository userRepository,
      PresenceDndRepository presenceDndRepository, IDBHandler dbHandler,
      CoroutineDispatcher dispatcher) {
    return new LoadUsersUseCase(userApi, chatApi, taskService, userRepository, presenceDndRepository, dbHandler, dispatcher);
  }
}
