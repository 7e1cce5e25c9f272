/*
 * Fills the injected fields of a ComposeMessageActivity. injectMembers takes one value from each
 * of the four Providers held since construction. It hands each value to a static setter that
 * writes the matching activity field directly. The setters can also be called one at a time with
 * values already resolved, so the per-field assignment lives in them rather than in injectMembers.
 */
package com.vallelix.feature.compose.message;

import androidx.lifecycle.ViewModelProvider;

import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo;
import com.vallelix.usecase.kvi.AnalyticsWrapper;

import dagger.MembersInjector;

import io.noties.markwon.Markwon;

import javax.inject.Provider;

public final class ComposeMessageActivity_MembersInjector implements MembersInjector<ComposeMessageActivity> {
  /**
   * Providers are kept rather than values, so every injectMembers call resolves them again.
   * Whether that yields a shared object or a new one depends on how each Provider is bound.
   */
  private final Provider<Markwon> markwonProvider;

  private final Provider<ViewModelProvider.Factory> viewModelProviderFactoryProvider;

  private final Provider<AnalyticsWrapper> analyticsWrapperProvider;

  private final Provider<FeatureToggleRepositoryCo> featureToggleRepositoryCoProvider;

  public ComposeMessageActivity_MembersInjector(Provider<Markwon> markwonProvider,
      Provider<ViewModelProvider.Factory> viewModelProviderFactoryProvider,
      Provider<AnalyticsWrapper> analyticsWrapperProvider,
      Provider<FeatureToggleRepositoryCo> featureToggleRepositoryCoProvider) {
    this.markwonProvider = markwonProvider;
    this.viewModelProviderFactoryProvider = viewModelProviderFactoryProvider;
    this.analyticsWrapperProvider = analyticsWrapperProvider;
    this.featureToggleRepositoryCoProvider = featureToggleRepositoryCoProvider;
  }

  /**
   * Static counterpart of the constructor. It takes the same four Providers in the same order and
   * only forwards them.
   */
  public static MembersInjector<ComposeMessageActivity> create(
      Provider<Markwon> markwonProvider,
      Provider<ViewModelProvider.Factory> viewModelProviderFactoryProvider,
      Provider<AnalyticsWrapper> analyticsWrapperProvider,
      Provider<FeatureToggleRepositoryCo> featureToggleRepositoryCoProvider) {
    return new ComposeMessageActivity_MembersInjector(markwonProvider, viewModelProviderFactoryProvider, analyticsWrapperProvider, featureToggleRepositoryCoProvider);
  }

  @Override
  public void injectMembers(ComposeMessageActivity instance) {
    // Each provider's get() runs just before its assignment, in the order Markwon, factory,
    // analytics, toggles. If a provider throws, the fields before it are already set and the later
    // ones keep their previous values.
    injectMarkwon(instance, markwonProvider.get());
    injectViewModelProviderFactory(instance, viewModelProviderFactoryProvider.get());
    injectAnalyticsWrapper(instance, analyticsWrapperProvider.get());
    injectFeatureToggleRepositoryCo(instance, featureToggleRepositoryCoProvider.get());
  }

  public static void injectMarkwon(ComposeMessageActivity instance, Markwon markwon) {
    // Assigns the field directly, so markwon in ComposeMessageActivity cannot be private and must
    // be visible from this package.
    instance.markwon = markwon;
  }

  public static void injectViewModelProviderFactory(ComposeMessageActivity instance,
      ViewModelProvider.Factory viewModelProviderFactory) {
    instance.viewModelProviderFactory = viewModelProviderFactory;
  }

  public static void injectAnalyticsWrapper(ComposeMessageActivity instance,
      AnalyticsWrapper analyticsWrapper) {
    instance.analyticsWrapper = analyticsWrapper;
  }

  public static void injectFeatureToggleRepositoryCo(ComposeMessageActivity instance,
      FeatureToggleRepositoryCo featureToggleRepositoryCo) {
    instance.featureToggleRepositoryCo = featureToggleRepositoryCo;
  }
}
