/*
 * Turns the custom page screen's action stream into results. It merges separate branches, each
 * filtering one action type, with the HTML-body delegate's own processing of the same stream.
 * Loading, translating and removing only write to the message and translation stores. The
 * subscribe branch reads those stores back, so the page reaches the screen only while a
 * SubscribeToData is active. Every branch uses flatMapLatest, so a new action of the same type
 * cancels the run still in progress.
 */
package com.vallelix.ui.activities.custompage

import com.vallelix.dagger.IoDispatcher
import com.vallelix.feature.journeys.JourneysRepository
import com.vallelix.storage.repository.MessageRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.storage.repository.message.MessageTranslationRepository
import com.vallelix.usecase.FetchCustomPageUseCase
import com.vallelix.usecase.TranslatePageUseCase
import com.vallelix.viewmodel.delegates.htmlbody.HtmlBodyInteractorDelegateCo
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.CoInteractor
import com.vallelix.viewmodel.rx.Result
import java.time.Clock
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.merge

/**
 * The custom page: loads it (a page on its own, or a journey's page step) into the message store,
 * follows it there with its translation, translates it and shows the original again.
 */
class CustomPageInteractor @Inject constructor(
    private val fetchCustomPageUseCase: FetchCustomPageUseCase,
    private val htmlBodyInteractorDelegate: HtmlBodyInteractorDelegateCo,
    private val featureToggleRepositoryCo: FeatureToggleRepositoryCo,
    private val journeysRepository: JourneysRepository,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
    private val messageRepository: MessageRepository,
    private val messageTranslationRepository: MessageTranslationRepository,
    private val translatePageUseCase: TranslatePageUseCase,
    private val clock: Clock
) : CoInteractor<Action, Result> {

    override fun actionProcessor(action: Flow<Action>): Flow<Result> = merge(
        action.filterIsInstance<PageAction.SubscribeToData>().flatMapLatest { subscribe ->
            val eid = subscribe.pageRequest.pageEid
            // Re-emits whenever the stored page or its stored translation changes, with a null
            // body and title when no translation is stored. The translation toggle is read again
            // on each emission.
            combine(messageRepository.getPageFlow(eid), messageTranslationRepository.getTranslationFlow(eid)) { page, stored ->
                PageResult.PageLoaded(page, stored?.translation?.body, stored?.translation?.title,
                    featureToggleRepositoryCo.getCombinedTogglesBlocking().isTranslationVisibilityEnabled)
            }
        },
        action.filterIsInstance<PageAction.LoadDynamicPage>().flatMapLatest { load ->
            flow {
                // LoadingStarted goes first, so the screen shows progress before the fetch begins.
                emit(PageResult.LoadingStarted)
                // A plain page comes from the page use case and a journey step from the journeys
                // repository; either way the result ends up in the same store.
                val page = when (val request = load.pageRequest) {
                    is PageRequest.Default -> fetchCustomPageUseCase.execute(load.networkEid, request.pageEid)
                    is PageRequest.Journey -> journeysRepository.fetchStepPage(request.journeyEid, request.stepPageEid)
                }
                // If the fetch or the store write fails, LoadingFinished is skipped and the catch
                // below emits PageLoadingError instead.
                messageRepository.storePage(page)
                // Emitted only after the store write. The page itself reaches the screen through
                // the subscribe branch, not through this result.
                emit(PageResult.LoadingFinished)
            }.flowOn(ioDispatcher).catch { emit(PageResult.PageLoadingError(it)) }
        },
        action.filterIsInstance<PageAction.TranslatePage>().flatMapLatest { translate ->
            flow<Result> {
                // No finishing result follows. The saved translation reaches the screen through
                // the subscribe branch, and a failure becomes PageTranslationError.
                emit(PageResult.LoadingStarted)
                val translation = translatePageUseCase.execute(translate.networkEid, translate.pageEid)
                // The translation is saved with the current instant from the injected clock.
                messageTranslationRepository.save(translate.pageEid, translation, clock.instant())
            }.flowOn(ioDispatcher).catch { emit(PageResult.PageTranslationError(it)) }
        },
        action.filterIsInstance<PageAction.RemoveTranslation>().flatMapLatest { remove ->
            flow<Result> { messageTranslationRepository.remove(remove.pageEid) }
        },
        htmlBodyInteractorDelegate.actionProcessor(action)
    )
}
