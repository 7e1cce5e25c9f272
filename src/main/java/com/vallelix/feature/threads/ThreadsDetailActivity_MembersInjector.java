/*
 * Fills the injectable fields of a ThreadsDetailActivity from seven providers. The constructor, or
 * the static create method, only stores the providers. injectMembers then asks each provider for
 * one value per call and hands it to the matching static setter, which writes straight into a
 * field of the activity. The setters can also be called on their own to set a single field without
 * the providers. The fields are assigned directly, so they must not be private and must be
 * reachable from this package.
 */
package com.vallelix.feature.threads;

import androidx.lifecycle.ViewModelProvider;

import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo;
import com.vallelix.usecase.StringProvider;
import com.vallelix.usecase.kvi.AnalyticsWrapper;
import com.vallelix.util.DateUtil;
import com.vallelix.util.SharedStorageUtils;

import dagger.MembersInjector;

import io.noties.markwon.Markwon;

import javax.inject.Provider;

public final class ThreadsDetailActivity_MembersInjector implements MembersInjector<ThreadsDetailActivity> {
  /**
   * Each provider is asked again on every injectMembers call, so whether an activity gets a shared
   * or a new object depends on how that provider is bound.
   */
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  private final Provider<StringProvider> stringProvider;

  private final Provider<DateUtil> dateUtilProvider;

  private final Provider<AnalyticsWrapper> analyticsProvider;

  private final Provider<Markwon> markwonProvider;

  private final Provider<FeatureToggleRepositoryCo> featureToggleRepositoryCoProvider;

  private final Provider<SharedStorageUtils> sharedStorageUtilsProvider;

  public ThreadsDetailActivity_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
      Provider<StringProvider> stringProvider, Provider<DateUtil> dateUtilProvider,
      Provider<AnalyticsWrapper> analyticsProvider, Provider<Markwon> markwonProvider,
      Provider<FeatureToggleRepositoryCo> featureToggleRepositoryCoProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
    this.stringProvider = stringProvider;
    this.dateUtilProvider = dateUtilProvider;
    this.analyticsProvider = analyticsProvider;
    this.markwonProvider = markwonProvider;
    this.featureToggleRepositoryCoProvider = featureToggleRepositoryCoProvider;
    this.sharedStorageUtilsProvider = sharedStorageUtilsProvider;
  }

  /**
   * Static entry point that returns the same injector the constructor would build. The provider
   * arguments keep the constructor's order.
   */
  public static MembersInjector<ThreadsDetailActivity> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
      Provider<StringProvider> stringProvider, Provider<DateUtil> dateUtilProvider,
      Provider<AnalyticsWrapper> analyticsProvider, Provider<Markwon> markwonProvider,
      Provider<FeatureToggleRepositoryCo> featureToggleRepositoryCoProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider) {
    return new ThreadsDetailActivity_MembersInjector(viewModelFactoryProvider, stringProvider,
        dateUtilProvider, analyticsProvider, markwonProvider, featureToggleRepositoryCoProvider,
        sharedStorageUtilsProvider);
  }

  @Override
  public void injectMembers(ThreadsDetailActivity instance) {
    // Each value is fetched only when its setter is about to run, so the fields are filled one by
    // one in this order. A provider that throws stops the rest from being set.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
    injectStringProvider(instance, stringProvider.get());
    injectDateUtil(instance, dateUtilProvider.get());
    injectAnalytics(instance, analyticsProvider.get());
    injectMarkwon(instance, markwonProvider.get());
    injectFeatureToggleRepositoryCo(instance, featureToggleRepositoryCoProvider.get());
    injectSharedStorageUtils(instance, sharedStorageUtilsProvider.get());
  }

  public static void injectViewModelFactory(ThreadsDetailActivity instance,
      ViewModelProvider.Factory viewModelFactory) {
    // Plain field assignment with no check, so a null from the provider is stored as it is.
    instance.viewModelFactory = viewModelFactory;
  }

  public static void injectStringProvider(ThreadsDetailActivity instance,
      StringProvider stringProvider) {
    instance.stringProvider = stringProvider;
  }

  public static void injectDateUtil(ThreadsDetailActivity instance, DateUtil dateUtil) {
    instance.dateUtil = dateUtil;
  }

  public static void injectAnalytics(ThreadsDetailActivity instance, AnalyticsWrapper analytics) {
    instance.analytics = analytics;
  }

  public static void injectMarkwon(ThreadsDetailActivity instance, Markwon markwon) {
    instance.markwon = markwon;
  }

  public static void injectFeatureToggleRepositoryCo(ThreadsDetailActivity instance,
      FeatureToggleRepositoryCo featureToggleRepositoryCo) {
    instance.featureToggleRepositoryCo = featureToggleRepositoryCo;
  }

  public static void injectSharedStorageUtils(ThreadsDetailActivity instance,
      SharedStorageUtils sharedStorageUtils) {
    instance.sharedStorageUtils = sharedStorageUtils;
  }
}
