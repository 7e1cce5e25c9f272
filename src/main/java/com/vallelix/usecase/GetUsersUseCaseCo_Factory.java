/*
 * A Dagger Factory that builds GetUsersUseCaseCo from three injected web services. get pulls a
 * value from each Provider and hands them to newInstance, which calls the constructor, so each get
 * returns a new use case.
 */
package com.vallelix.usecase;

import com.vallelix.api.webservice.ChatService;
import com.vallelix.api.webservice.TaskService;
import com.vallelix.api.webservice.UserService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GetUsersUseCaseCo_Factory implements Factory<GetUsersUseCaseCo> {
  private final Provider<UserService> usersApiProvider;

  private final Provider<ChatService> chatsApiProvider;

  private final Provider<TaskService> taskServiceProvider;

  /**
   * Only stores the providers; no service is requested until get runs.
   */
  public GetUsersUseCaseCo_Factory(Provider<UserService> usersApiProvider,
      Provider<ChatService> chatsApiProvider, Provider<TaskService> taskServiceProvider) {
    this.usersApiProvider = usersApiProvider;
    this.chatsApiProvider = chatsApiProvider;
    this.taskServiceProvider = taskServiceProvider;
  }

  @Override
  public GetUsersUseCaseCo get() {
    // The arguments follow the constructor order: user, chat, then task service.
    return newInstance(usersApiProvider.get(), chatsApiProvider.get(), taskServiceProvider.get());
  }

  /**
   * Same as calling the constructor with these three Providers.
   */
  public static GetUsersUseCaseCo_Factory create(Provider<UserService> usersApiProvider,
      Provider<ChatService> chatsApiProvider, Provider<TaskService> taskServiceProvider) {
    return new GetUsersUseCaseCo_Factory(usersApiProvider, chatsApiProvider, taskServiceProvider);
  }

  /**
   * Builds the use case from already resolved services, with no Provider lookup.
   */
  public static GetUsersUseCaseCo newInstance(UserService usersApi, ChatService chatsApi,
      TaskService taskService) {
    return new GetUsersUseCaseCo(usersApi, chatsApi, taskService);
  }
}
