/*
 * Fills the injectable fields of a CommentsListFragment from six providers: a date helper, a
 * ViewModelProvider factory, an analytics wrapper, a Markwon renderer, a feature toggle repository
 * and shared storage utilities. injectMembers pulls one value from each provider and hands it to a
 * matching static setter. Each setter writes straight into the fragment's field. The fields are
 * written one after another with no checks, so the fragment should not read any of them until
 * injectMembers has returned.
 */
package com.vallelix.ui.fragments;

import androidx.lifecycle.ViewModelProvider;

import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo;
import com.vallelix.usecase.kvi.AnalyticsWrapper;
import com.vallelix.util.DateUtil;
import com.vallelix.util.SharedStorageUtils;

import dagger.MembersInjector;

import io.noties.markwon.Markwon;

import javax.inject.Provider;

public final class CommentsListFragment_MembersInjector implements MembersInjector<CommentsListFragment> {
  private final Provider<DateUtil> dateUtilProvider;

  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  private final Provider<AnalyticsWrapper> analyticsProvider;

  private final Provider<Markwon> markwonProvider;

  private final Provider<FeatureToggleRepositoryCo> featureToggleRepositoryProvider;

  private final Provider<SharedStorageUtils> sharedStorageUtilsProvider;

  /**
   * Only stores the providers; their values are fetched later, once per injectMembers call.
   */
  public CommentsListFragment_MembersInjector(Provider<DateUtil> dateUtilProvider,
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
      Provider<AnalyticsWrapper> analyticsProvider, Provider<Markwon> markwonProvider,
      Provider<FeatureToggleRepositoryCo> featureToggleRepositoryProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider) {
    this.dateUtilProvider = dateUtilProvider;
    this.viewModelFactoryProvider = viewModelFactoryProvider;
    this.analyticsProvider = analyticsProvider;
    this.markwonProvider = markwonProvider;
    this.featureToggleRepositoryProvider = featureToggleRepositoryProvider;
    this.sharedStorageUtilsProvider = sharedStorageUtilsProvider;
  }

  /**
   * Same as calling the constructor, but typed as the MembersInjector interface.
   */
  public static MembersInjector<CommentsListFragment> create(Provider<DateUtil> dateUtilProvider,
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
      Provider<AnalyticsWrapper> analyticsProvider, Provider<Markwon> markwonProvider,
      Provider<FeatureToggleRepositoryCo> featureToggleRepositoryProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider) {
    return new CommentsListFragment_MembersInjector(dateUtilProvider, viewModelFactoryProvider, analyticsProvider, markwonProvider, featureToggleRepositoryProvider, sharedStorageUtilsProvider);
  }

  @Override
  public void injectMembers(CommentsListFragment instance) {
    // Every provider is asked again on each call, so injecting two fragments calls each get twice.
    // Whether the two fragments share instances depends on the providers' scoping.
    injectDateUtil(instance, dateUtilProvider.get());
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
    injectAnalytics(instance, analyticsProvider.get());
    injectMarkwon(instance, markwonProvider.get());
    injectFeatureToggleRepository(instance, featureToggleRepositoryProvider.get());
    injectSharedStorageUtils(instance, sharedStorageUtilsProvider.get());
  }

  /**
   * The static setters assign package-visible fragment fields directly. Each can be called on its
   * own to set one field, for example with a hand-made instance.
   */
  public static void injectDateUtil(CommentsListFragment instance, DateUtil dateUtil) {
    instance.dateUtil = dateUtil;
  }

  public static void injectViewModelFactory(CommentsListFragment instance,
      ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }

  public static void injectAnalytics(CommentsListFragment instance, AnalyticsWrapper analytics) {
    instance.analytics = analytics;
  }

  public static void injectMarkwon(CommentsListFragment instance, Markwon markwon) {
    instance.markwon = markwon;
  }

  public static void injectFeatureToggleRepository(CommentsListFragment instance,
      FeatureToggleRepositoryCo featureToggleRepository) {
    instance.featureToggleRepository = featureToggleRepository;
  }

  public static void injectSharedStorageUtils(CommentsListFragment instance,
      SharedStorageUtils sharedStorageUtils) {
    instance.sharedStorageUtils = sharedStorageUtils;
  }
}
