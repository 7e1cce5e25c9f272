/*
 * Builds GlobalSearchUseCase instances for Dagger from five Providers, one per constructor
 * argument. Each call to get() takes a value from every provider and passes the values to
 * newInstance, which calls the constructor with the arguments in a fixed order. The static create
 * method builds the factory itself. Whether the dependencies are shared or new on each call
 * depends on how the providers are scoped, not on this class.
 */
package com.vallelix.feature.search.global.usecase;

import com.vallelix.api.webservice.SearchService;
import com.vallelix.storage.repository.search.GlobalSearchRepository;
import com.vallelix.util.Logger;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GlobalSearchUseCase_Factory implements Factory<GlobalSearchUseCase> {
  private final Provider<SearchService> searchServiceProvider;

  private final Provider<GlobalSearchRepository> searchRepositoryProvider;

  private final Provider<GlobalSearchQueryProvider> searchQueryProvider;

  private final Provider<GlobalSearchMapper> globalSearchMapperProvider;

  private final Provider<Logger> loggerProvider;

  public GlobalSearchUseCase_Factory(Provider<SearchService> searchServiceProvider,
      Provider<GlobalSearchRepository> searchRepositoryProvider,
      Provider<GlobalSearchQueryProvider> searchQueryProvider,
      Provider<GlobalSearchMapper> globalSearchMapperProvider, Provider<Logger> loggerProvider) {
    this.searchServiceProvider = searchServiceProvider;
    this.searchRepositoryProvider = searchRepositoryProvider;
    this.searchQueryProvider = searchQueryProvider;
    this.globalSearchMapperProvider = globalSearchMapperProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public GlobalSearchUseCase get() {
    // Each call asks every provider once, in constructor-parameter order, and caches nothing here,
    // so two calls return two separate use cases.
    return newInstance(searchServiceProvider.get(), searchRepositoryProvider.get(), searchQueryProvider.get(), globalSearchMapperProvider.get(), loggerProvider.get());
  }

  public static GlobalSearchUseCase_Factory create(
      Provider<SearchService> searchServiceProvider,
      Provider<GlobalSearchRepository> searchRepositoryProvider,
      Provider<GlobalSearchQueryProvider> searchQueryProvider,
      Provider<GlobalSearchMapper> globalSearchMapperProvider, Provider<Logger> loggerProvider) {
    return new GlobalSearchUseCase_Factory(searchServiceProvider, searchRepositoryProvider, searchQueryProvider, globalSearchMapperProvider, loggerProvider);
  }

  /**
   * Builds the use case directly when the five dependencies are already at hand, with no providers
   * involved. The arguments must keep the constructor's order.
   */
  public static GlobalSearchUseCase newInstance(SearchService searchService,
      GlobalSearchRepository searchRepository, GlobalSearchQueryProvider searchQueryProvider,
      GlobalSearchMapper globalSearchMapper, Logger logger) {
    return new GlobalSearchUseCase(searchService, searchRepository, searchQueryProvider, globalSearchMapper, logger);
  }
}
