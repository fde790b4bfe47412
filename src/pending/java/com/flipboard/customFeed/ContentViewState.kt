/*
 * Picks which custom-feed setup screen to draw for the current FeedSetupStep and wires each
 * screen's callbacks to the presenter and its view model. The Landing step reads the landing page
 * state and keeps a remembered exitFlag. BackHandler sets that flag, and the flag drives the
 * animated exit dialog. AddSources and AddFilters read search state and results from the view
 * model, while the two review steps use only the held lists. Any other step emits nothing but
 * composer.x and composer.N.
 */
package com.flipboard.customFeed

import android.content.Context

import androidx.compose.ui.platform.k0_2

import app.customfeed.ui.FeedSetupStep
import app.customfeed.ui.LandingPageUiState

import k0.d3_2
import k0.i0_2
import k0.k1_2
import k0.l3_2
import k0.m_2
import k0.o_2

/**
 * The four l3_2 fields are read through value while rendering, so each branch sees their current
 * contents. titleText and searchSources are used only by the two search screens.
 */
internal class ContentViewState(
    private val presenter: CustomFeedPresenter,
    private val feedSources: l3_2<List<FeedSource>>,
    private val filters: l3_2<List<FilteredFeedSource>>,
    private val searchSources: l3_2<List<FeedSource>>,
    private val titleText: l3_2<String>
) : Function4<q.d_2, FeedSetupStep, m_2, Int, Unit> {

    override fun invoke(
        animatedContentScope: q.d_2,
        targetState: FeedSetupStep,
        composer: m_2,
        contentKey: Int
    ) {
        // invoke only forwards to renderState. contentKey is passed on as the changed argument of
        // the o_2.V call.
        renderState(
            animatedContentScope = animatedContentScope,
            targetState = targetState,
            composer = composer,
            contentKey = contentKey
        )
    }

    private fun renderState(
        animatedContentScope: q.d_2,
        targetState: FeedSetupStep,
        composer: m_2,
        contentKey: Int
    ) {
        if (o_2.K()) {
            o_2.V(
                -484522888,
                contentKey,
                -1,
                "com.flipboard.customFeed.CustomFeedPresenter.ContentView.<anonymous>.<anonymous> (CustomFeedPresenter.kt:103)"
            )
        }
        // Each branch starts with composer.x under its own key and ends with composer.N, the else
        // branch included. Keep that shape when adding a step.
        when (targetState) {
            FeedSetupStep.Landing -> {
                composer.x(-39791775)
                // The Context is read here in the composable scope and captured by
                // FeedSourceSelected, which passes it to onFeedSourceSelected.
                val context: Context = composer.m(k0_2.g())
                val viewState = d3_2.b(
                    presenter.viewModel.landingPageState(),
                    null,
                    composer,
                    8,
                    1
                )
                // LandingStateEffect receives the viewState holder itself rather than one read
                // value, with feedFinished as the first argument beside it.
                i0_2.d(viewState.readState().feedFinished, LandingStateEffect(presenter, viewState, null), composer, 64)
                // Whether the lose-changes dialog is shown, remembered across recompositions
                composer.x(-39791297)
                var rememberedFlag = composer.y()
                if (rememberedFlag == m_2.a.a()) {
                    // The flag starts false. BackHandler sets it true unless the feed already
                    // exists and has no unsaved changes; in that case it finishes the activity
                    // instead.
                    rememberedFlag = d3_2.j(
                        false,
                        null,
                        2,
                        null
                    )
                    composer.q(rememberedFlag)
                }
                val exitFlag = rememberedFlag as k1_2<Boolean>
                composer.N()
                // Both the state and showLoading come from viewState.value. A null typedText
                // becomes an empty string through orEmpty.
                presenter.invokeLandingScreen(
                    viewState.readState(),
                    viewState.readState().showLoading,
                    presenter.viewModel.hintText(),
                    presenter.viewModel.typedText().orEmpty(),
                    presenter.viewModel.customFeedPlaceholder(),
                    presenter.viewModel.selectedRanking(),
                    feedSources.value,
                    filters.value,
                    FeedSourceToggle(presenter.viewModel),
                    FeedSourceSelected(
                        presenter = presenter,
                        context = context
                    ),
                    TitleChangedReference(presenter.viewModel),
                    OnTitleEnteredFunction(
                        viewModel = presenter.viewModel
                    ),
                    LandingNavigation(presenter.viewModel),
                    BackHandler(
                        presenter = presenter,
                        exitFlag = exitFlag
                    ),
                    OnLandingPageCompleteFunction(
                        viewModel = presenter.viewModel
                    ),
                    composer,
                    18874368,
                    262144
                )
                // The dialog content gets the same exitFlag that is read here, so its
                // DismissDialog and ConfirmExit reset exactly this flag.
                q.i_2.e(
                    exitFlag.readFlag(),
                    null,
                    null,
                    null,
                    null,
                    r0.c_2.b(
                        composer,
                        -605042488,
                        true,
                        AnimatedExitContent(
                            presenter = presenter,
                            exitFlag = exitFlag
                        )
                    ),
                    composer,
                    196608,
                    30
                )
                composer.N()
            }

            FeedSetupStep.ReviewSources -> {
                composer.x(-39788833)
                // This step reads no search state. Its toggle, add and back actions each wrap the
                // presenter.
                presenter.invokeReviewSourcesScreen(
                    feedSources.value,
                    ReviewSourceToggle(presenter),
                    AddSourcesAction(presenter),
                    ReviewSourcesBack(presenter),
                    composer,
                    0x8008
                )
                composer.N()
            }

            FeedSetupStep.AddSources -> {
                composer.x(-39787891)
                val viewState = d3_2.b(
                    presenter.viewModel.sourceSearchState(),
                    null,
                    composer,
                    8,
                    1
                )
                // Despite its name, backHandlerState holds sourceSearchResults. Its list becomes
                // the screen's results argument.
                val backHandlerState = d3_2.b(
                    presenter.viewModel.sourceSearchResults(),
                    null,
                    composer,
                    8,
                    1
                )
                presenter.invokeAddSourcesScreen(
                    titleText.value,
                    viewState.readSource(),
                    backHandlerState.readFeedSources(),
                    searchSources.value,
                    FeedSourceSelectionToggle(presenter),
                    AddRssFeedSelectedReference(presenter.viewModel),
                    ClearSearchBarTextReference(presenter.viewModel),
                    SearchBarTextChangedReference(presenter.viewModel),
                    ResetSearchState(presenter),
                    composer,
                    1073746496
                )
                // FinishIfRequestedCoroutine is given Unit as its first argument, where the
                // landing branch passes feedFinished.
                i0_2.d(
                    Unit,
                    FinishIfRequestedCoroutine(presenter, null),
                    composer,
                    0x46
                )
                composer.N()
            }

            FeedSetupStep.ReviewFilters -> {
                composer.x(-39786203)
                // Shows filters.value with the view model's selected ranking. All four actions are
                // view-model references.
                presenter.invokeReviewFiltersScreen(
                    filters.value,
                    presenter.viewModel.selectedRanking(),
                    RankingSelectedReference(presenter.viewModel),
                    SetFilterSelectedReference(presenter.viewModel),
                    AddFilterTopicReference(presenter.viewModel),
                    SetFilterCompleteReference(presenter.viewModel),
                    composer,
                    0x200008
                )
                composer.N()
            }

            FeedSetupStep.AddFilters -> {
                composer.x(-39785561)
                val state = d3_2.b(
                    presenter.viewModel.filterSearchState(),
                    null,
                    composer,
                    8,
                    1
                )
                // As in AddSources, backHandlerState holds a results list, here
                // filterSearchResults read through readFilterSources.
                val backHandlerState = d3_2.b(
                    presenter.viewModel.filterSearchResults(),
                    null,
                    composer,
                    8,
                    1
                )
                // Argument order differs from invokeAddSourcesScreen: titleText comes after
                // searchSources here.
                presenter.addFiltersScreen(
                    state.readFilter(),
                    backHandlerState.readFilterSources(),
                    searchSources.value,
                    titleText.value,
                    FilterFeedSourceToggle(presenter),
                    ClearSearchBarTextReferenceAlt(presenter.viewModel),
                    SearchBarTextChangedReferenceAlt(presenter.viewModel),
                    ChangeScreenReference(presenter.viewModel),
                    composer,
                    134218304
                )
                composer.N()
            }

            else -> {
                // Any other FeedSetupStep draws nothing. Only the x and N calls run.
                composer.x(-39784092)
                composer.N()
            }
        }
        if (o_2.K()) {
            o_2.U()
        }
    }

    /**
     * These private readers just return value, naming the expected state type at each call site.
     */
    companion object {

        private fun l3_2<LandingPageUiState>.readState(): LandingPageUiState {
            return value
        }

        private fun k1_2<Boolean>.readFlag(): Boolean {
            return value
        }

        private fun l3_2<FeedState2>.readSource(): FeedState2 {
            return value
        }

        private fun l3_2<List<FeedSource>>.readFeedSources(): List<FeedSource> {
            return value
        }

        private fun l3_2<FeedFilter>.readFilter(): FeedFilter {
            return value
        }

        private fun l3_2<List<FeedSource>>.readFilterSources(): List<FeedSource> {
            return value
        }
    }
}
