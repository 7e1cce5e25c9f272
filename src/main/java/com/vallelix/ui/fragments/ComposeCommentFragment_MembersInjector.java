/*
 * Fills the three injectable fields of a ComposeCommentFragment: its ViewModelProvider factory,
 * its analytics wrapper and its feature toggle repository. injectMembers takes one value from each
 * provider and passes it to a static setter that assigns the fragment field directly. The fields
 * are therefore set once injectMembers returns.
 */
package com.vallelix.ui.fragments;

import androidx.lifecycle.ViewModelProvider;

import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo;
import com.vallelix.usecase.kvi.AnalyticsWrapper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ComposeCommentFragment_MembersInjector implements MembersInjector<ComposeCommentFragment> {
  private final Provider<ViewModelProvider.Factory> viewModelProviderFactoryProvider;

  private final Provider<AnalyticsWrapper> analyticsWrapperProvider;

  private final Provider<FeatureToggleRepositoryCo> featureToggleRepositoryCoProvider;

  /**
   * Stores the providers only; nothing is resolved until injectMembers runs.
   */
  public ComposeCommentFragment_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelProviderFactoryProvider,
      Provider<AnalyticsWrapper> analyticsWrapperProvider,
      Provider<FeatureToggleRepositoryCo> featureToggleRepositoryCoProvider) {
    this.viewModelProviderFactoryProvider = viewModelProviderFactoryProvider;
    this.analyticsWrapperProvider = analyticsWrapperProvider;
    this.featureToggleRepositoryCoProvider = featureToggleRepositoryCoProvider;
  }

  public static MembersInjector<ComposeCommentFragment> create(
      Provider<ViewModelProvider.Factory> viewModelProviderFactoryProvider,
      Provider<AnalyticsWrapper> analyticsWrapperProvider,
      Provider<FeatureToggleRepositoryCo> featureToggleRepositoryCoProvider) {
    return new ComposeCommentFragment_MembersInjector(viewModelProviderFactoryProvider, analyticsWrapperProvider, featureToggleRepositoryCoProvider);
  }

  @Override
  public void injectMembers(ComposeCommentFragment instance) {
    // Each call reads every provider again, so a second injection may replace the fields with
    // different instances unless the providers return shared ones.
    injectViewModelProviderFactory(instance, viewModelProviderFactoryProvider.get());
    injectAnalyticsWrapper(instance, analyticsWrapperProvider.get());
    injectFeatureToggleRepositoryCo(instance, featureToggleRepositoryCoProvider.get());
  }

  /**
   * Assigns the field without a null check, so a null argument leaves the fragment with a null
   * factory.
   */
  public static void injectViewModelProviderFactory(ComposeCommentFragment instance,
      ViewModelProvider.Factory viewModelProviderFactory) {
    instance.viewModelProviderFactory = viewModelProviderFactory;
  }

  public static void injectAnalyticsWrapper(ComposeCommentFragment instance,
      AnalyticsWrapper analyticsWrapper) {
    instance.analyticsWrapper = analyticsWrapper;
  }

  public static void injectFeatureToggleRepositoryCo(ComposeCommentFragment instance,
      FeatureToggleRepositoryCo featureToggleRepositoryCo) {
    instance.featureToggleRepositoryCo = featureToggleRepositoryCo;
  }
}
