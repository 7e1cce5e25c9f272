/*
 * Fills a QuizFragment's viewModelsFactory and analytics fields after the fragment already exists,
 * rather than through its constructor. injectMembers resolves each provider and assigns the value
 * through a static per-field setter, and those setters can also be called alone. The fragment must
 * not read either field before injectMembers has run.
 */
package com.vallelix.feature.journeys.quiz;

import androidx.lifecycle.ViewModelProvider;

import com.vallelix.usecase.kvi.AnalyticsWrapper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class QuizFragment_MembersInjector implements MembersInjector<QuizFragment> {
  private final Provider<ViewModelProvider.Factory> viewModelsFactoryProvider;

  private final Provider<AnalyticsWrapper> analyticsProvider;

  public QuizFragment_MembersInjector(Provider<ViewModelProvider.Factory> viewModelsFactoryProvider,
      Provider<AnalyticsWrapper> analyticsProvider) {
    this.viewModelsFactoryProvider = viewModelsFactoryProvider;
    this.analyticsProvider = analyticsProvider;
  }

  public static MembersInjector<QuizFragment> create(
      Provider<ViewModelProvider.Factory> viewModelsFactoryProvider,
      Provider<AnalyticsWrapper> analyticsProvider) {
    return new QuizFragment_MembersInjector(viewModelsFactoryProvider, analyticsProvider);
  }

  @Override
  public void injectMembers(QuizFragment instance) {
    // The view model factory is assigned before analytics. Both are plain field writes, so the
    // target fields must be non-private and visible within this package.
    injectViewModelsFactory(instance, viewModelsFactoryProvider.get());
    injectAnalytics(instance, analyticsProvider.get());
  }

  public static void injectViewModelsFactory(QuizFragment instance,
      ViewModelProvider.Factory viewModelsFactory) {
    instance.viewModelsFactory = viewModelsFactory;
  }

  public static void injectAnalytics(QuizFragment instance, AnalyticsWrapper analytics) {
    instance.analytics = analytics;
  }
}
