/*
 * Creates SelectNetworkPresenter objects for a Dagger dependency graph from seven providers that
 * are fixed when the factory is built. Each get() call pulls one value from every provider and
 * passes them to newInstance, which calls the presenter constructor directly. create is a static
 * way to build the factory. newInstance lets a caller that already has the seven dependencies
 * build a presenter without any providers. The factory holds only final provider references, so it
 * keeps no other state between calls.
 */
package com.vallelix.ui.activities;

import com.vallelix.feature.activitycontrol.LockoutRepository;
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository;
import com.vallelix.storage.repository.ChatRepository;
import com.vallelix.storage.repository.network.NetworkRepository;
import com.vallelix.usecase.kvi.AnalyticsWrapper;
import com.vallelix.util.Logger;
import com.vallelix.util.SharedStorageUtils;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SelectNetworkPresenter_Factory implements Factory<SelectNetworkPresenter> {
  /**
   * Providers are only stored here. None is asked for a value until get() runs.
   */
  private final Provider<NetworkRepository> networkRepositoryProvider;

  private final Provider<SharedStorageUtils> sharedStorageUtilsProvider;

  private final Provider<Logger> loggerProvider;

  private final Provider<AnalyticsWrapper> analyticsWrapperProvider;

  private final Provider<LockoutRepository> lockoutRepositoryProvider;

  private final Provider<TaskSortAndFilterRepository> taskSortAndFilterRepositoryProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  public SelectNetworkPresenter_Factory(Provider<NetworkRepository> networkRepositoryProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider, Provider<Logger> loggerProvider,
      Provider<AnalyticsWrapper> analyticsWrapperProvider,
      Provider<LockoutRepository> lockoutRepositoryProvider,
      Provider<TaskSortAndFilterRepository> taskSortAndFilterRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider) {
    // The constructor only stores the providers, so building the factory has no effect on any
    // dependency.
    this.networkRepositoryProvider = networkRepositoryProvider;
    this.sharedStorageUtilsProvider = sharedStorageUtilsProvider;
    this.loggerProvider = loggerProvider;
    this.analyticsWrapperProvider = analyticsWrapperProvider;
    this.lockoutRepositoryProvider = lockoutRepositoryProvider;
    this.taskSortAndFilterRepositoryProvider = taskSortAndFilterRepositoryProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
  }

  @Override
  public SelectNetworkPresenter get() {
    // Every call asks all seven providers again and builds a new presenter. Whether two presenters
    // share a repository or logger depends on how each provider scopes its value, not on this
    // factory. The seven parameter types are all different, so passing them in the wrong order
    // would not compile.
    return newInstance(networkRepositoryProvider.get(), sharedStorageUtilsProvider.get(), loggerProvider.get(), analyticsWrapperProvider.get(), lockoutRepositoryProvider.get(), taskSortAndFilterRepositoryProvider.get(), chatRepositoryProvider.get());
  }

  public static SelectNetworkPresenter_Factory create(
      Provider<NetworkRepository> networkRepositoryProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider, Provider<Logger> loggerProvider,
      Provider<AnalyticsWrapper> analyticsWrapperProvider,
      Provider<LockoutRepository> lockoutRepositoryProvider,
      Provider<TaskSortAndFilterRepository> taskSortAndFilterRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider) {
    // create does the same as the constructor. It exists as a static entry point so callers need
    // not name the constructor.
    return new SelectNetworkPresenter_Factory(networkRepositoryProvider, sharedStorageUtilsProvider, loggerProvider, analyticsWrapperProvider, lockoutRepositoryProvider, taskSortAndFilterRepositoryProvider, chatRepositoryProvider);
  }

  public static SelectNetworkPresenter newInstance(NetworkRepository networkRepository,
      SharedStorageUtils sharedStorageUtils, Logger logger, AnalyticsWrapper analyticsWrapper,
      LockoutRepository lockoutRepository,
      TaskSortAndFilterRepository taskSortAndFilterRepository, ChatRepository chatRepository) {
    // The values go straight to the constructor in the same order they arrive. Nothing is resolved
    // or checked here.
    return new SelectNetworkPresenter(networkRepository, sharedStorageUtils, logger, analyticsWrapper, lockoutRepository, taskSortAndFilterRepository, chatRepository);
  }
}
