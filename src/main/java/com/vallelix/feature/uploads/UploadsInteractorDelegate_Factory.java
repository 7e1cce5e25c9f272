/*
 * Builds UploadsInteractorDelegate objects from ten providers: the upload start and cancel use
 * cases, the upload repository, analytics, file helper, three compose repositories, shared storage
 * and a coroutine dispatcher. The constructor or create stores the providers. Each get() pulls one
 * value from every provider in that order and passes them to newInstance, which calls the
 * delegate's constructor. The class keeps no built delegate, so every get() returns a new one.
 * newInstance can also be called directly with ready values, skipping the providers.
 */
package com.vallelix.feature.uploads;

import com.vallelix.feature.tasks.compose.ComposeTaskRepository;
import com.vallelix.storage.repository.ComposeRepository;
import com.vallelix.storage.repository.news.ComposeNewsRepository;
import com.vallelix.usecase.kvi.AnalyticsWrapper;
import com.vallelix.usecase.uploader.CancelUploadUseCaseCo;
import com.vallelix.usecase.uploader.StartUploadUseCaseCo;
import com.vallelix.usecase.uploader.UploadRepository;
import com.vallelix.util.FileHelper;
import com.vallelix.util.SharedStorageUtils;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class UploadsInteractorDelegate_Factory implements Factory<UploadsInteractorDelegate> {
  private final Provider<StartUploadUseCaseCo> startUploadUseCaseProvider;

  private final Provider<UploadRepository> uploadRepositoryProvider;

  private final Provider<CancelUploadUseCaseCo> cancelUploadUseCaseProvider;

  private final Provider<AnalyticsWrapper> analyticsWrapperProvider;

  private final Provider<FileHelper> fileHelperProvider;

  private final Provider<ComposeRepository> composeRepositoryProvider;

  private final Provider<ComposeNewsRepository> composeNewsRepositoryProvider;

  private final Provider<ComposeTaskRepository> composeTaskRepositoryProvider;

  private final Provider<SharedStorageUtils> sharedStorageUtilsProvider;

  /**
   * The dispatcher from this provider reaches the delegate as its last constructor argument,
   * ioDispatcher.
   */
  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public UploadsInteractorDelegate_Factory(Provider<StartUploadUseCaseCo> startUploadUseCaseProvider,
      Provider<UploadRepository> uploadRepositoryProvider,
      Provider<CancelUploadUseCaseCo> cancelUploadUseCaseProvider,
      Provider<AnalyticsWrapper> analyticsWrapperProvider, Provider<FileHelper> fileHelperProvider,
      Provider<ComposeRepository> composeRepositoryProvider,
      Provider<ComposeNewsRepository> composeNewsRepositoryProvider,
      Provider<ComposeTaskRepository> composeTaskRepositoryProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.startUploadUseCaseProvider = startUploadUseCaseProvider;
    this.uploadRepositoryProvider = uploadRepositoryProvider;
    this.cancelUploadUseCaseProvider = cancelUploadUseCaseProvider;
    this.analyticsWrapperProvider = analyticsWrapperProvider;
    this.fileHelperProvider = fileHelperProvider;
    this.composeRepositoryProvider = composeRepositoryProvider;
    this.composeNewsRepositoryProvider = composeNewsRepositoryProvider;
    this.composeTaskRepositoryProvider = composeTaskRepositoryProvider;
    this.sharedStorageUtilsProvider = sharedStorageUtilsProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public UploadsInteractorDelegate get() {
    // One get() here means ten provider lookups, done left to right. A provider that throws stops
    // construction before the delegate exists.
    return newInstance(startUploadUseCaseProvider.get(), uploadRepositoryProvider.get(), cancelUploadUseCaseProvider.get(), analyticsWrapperProvider.get(), fileHelperProvider.get(), composeRepositoryProvider.get(), composeNewsRepositoryProvider.get(), composeTaskRepositoryProvider.get(), sharedStorageUtilsProvider.get(), ioDispatcherProvider.get());
  }

  /**
   * Same as calling the constructor. It exists so callers can build the factory through a static
   * method.
   */
  public static UploadsInteractorDelegate_Factory create(
      Provider<StartUploadUseCaseCo> startUploadUseCaseProvider,
      Provider<UploadRepository> uploadRepositoryProvider,
      Provider<CancelUploadUseCaseCo> cancelUploadUseCaseProvider,
      Provider<AnalyticsWrapper> analyticsWrapperProvider, Provider<FileHelper> fileHelperProvider,
      Provider<ComposeRepository> composeRepositoryProvider,
      Provider<ComposeNewsRepository> composeNewsRepositoryProvider,
      Provider<ComposeTaskRepository> composeTaskRepositoryProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new UploadsInteractorDelegate_Factory(startUploadUseCaseProvider, uploadRepositoryProvider, cancelUploadUseCaseProvider, analyticsWrapperProvider, fileHelperProvider, composeRepositoryProvider, composeNewsRepositoryProvider, composeTaskRepositoryProvider, sharedStorageUtilsProvider, ioDispatcherProvider);
  }

  /**
   * Takes values that are already resolved, so no provider is involved. The argument order must
   * match the delegate constructor's parameter list exactly.
   */
  public static UploadsInteractorDelegate newInstance(StartUploadUseCaseCo startUploadUseCase,
      UploadRepository uploadRepository, CancelUploadUseCaseCo cancelUploadUseCase,
      AnalyticsWrapper analyticsWrapper, FileHelper fileHelper,
      ComposeRepository composeRepository, ComposeNewsRepository composeNewsRepository,
      ComposeTaskRepository composeTaskRepository, SharedStorageUtils sharedStorageUtils,
      CoroutineDispatcher ioDispatcher) {
    return new UploadsInteractorDelegate(startUploadUseCase, uploadRepository, cancelUploadUseCase, analyticsWrapper, fileHelper, composeRepository, composeNewsRepository, composeTaskRepository, sharedStorageUtils, ioDispatcher);
  }
}
