/*
 * Runs a multi-step custom feed builder inside a ComposeBridgeActivity. The companion builds and
 * reads the launch intent, and renderContent shows one step at a time, chosen from the
 * activity-scoped CustomFeedViewModel and animated with AnimatedContent. Each step is a composable
 * that gets values collected from the ViewModel's flows and reports user actions through lambdas,
 * which renderContent wires to ViewModel methods. The ViewModel holds the feed state and the
 * current step, so moving between steps is always a ViewModel call made from renderContent's
 * lambdas or from LandingScreen. The Landing step is the hub: it shows the title, a collapsible
 * sources block and a collapsible filters block, and links to the search and review steps. The
 * activity finishes when the landing state reports the feed finished, or when the user leaves with
 * nothing to lose or confirms discarding changes.
 */
package com.flipboard.customFeed

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.DefaultLifecycleObserver
import avatar.UserAvatar
import com.flipboard.networking.flap.data.BoardRanking
import app.ui.button.FLButtonDefaults
import ui.button.flButton
import ui.button.flIconButton
import ui.button.flTextButton
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.Presenter
import com.flipboard.composeBridge.PresenterType
import app.customfeed.ui.ExpandableSection
import app.customfeed.ui.FilterType
import app.customfeed.ui.FeedSetupStep
import app.customfeed.ui.LandingPageUiState
import app.customfeed.ui.FeedFieldEntry
import app.customfeed.ui.SearchBar
import app.customfeed.ui.sourceFlowGrid
import app.customfeed.ui.sourceFlowTwoColumnGrid
import app.customfeed.ui.SourcesLoadingContent
import dialogs.flDialog
import flipboard.service.Section
import app.textfield.FLTextFieldDefaults
import theme.AppTheme
import app.ui.textview.TextStyles
import app.util.IntentExtras

/**
 * Presenter for the builder. When a section is given, the shared ViewModel is put into editing
 * mode for it during construction; with null no setup call is made and the ViewModel is used as it
 * stands.
 */
class CustomFeedPresenter(
    private val activity: ComponentActivity,
    section: Section?,
    navFrom: String
) : Presenter {

    /**
     * Activity-scoped through the viewModels() lazy delegate, so every composable here reads the
     * same instance, and it outlives this presenter across configuration changes. The delegate
     * resolves on first access, which for a non-null section is the init block below.
     */
    private val viewModel: CustomFeedViewModel by activity.viewModels()

    /**
     * Runs once per presenter, not once per ViewModel: each presenter built with a section calls
     * initializeFeedEditing again on the same ViewModel instance.
     */
    init {
        section?.let {
            viewModel.initializeFeedEditing(it)
        }
    }

    companion object {
        /**
         * Rebuilds the presenter from the extras written by buildIntent. A missing navFrom extra
         * becomes "unknown"; a missing section stays null, so init skips the editing setup.
         */
        fun fromIntent(activity: ComponentActivity, intent: Intent): CustomFeedPresenter {
            return CustomFeedPresenter(
                activity,
                IntentExtras.getSectionExtra(intent),
                IntentExtras.getNavFromExtra(intent) ?: "unknown"
            )
        }

        /**
         * Opens the builder with a null section, so the presenter created from this intent makes
         * no initializeFeedEditing call.
         */
        fun start(context: Context, navFrom: String) =
            context.startActivity(
                buildIntent(context, null, navFrom)
            )


        /**
         * Opens the builder for an existing section, which travels as an intent extra and reaches
         * initializeFeedEditing through fromIntent and init.
         */
        fun startForSection(context: Context, section: Section, navFrom: String) =
            context.startActivity(
                buildIntent(context, section, navFrom)
            )

        /**
         * Shared by both start helpers. The PresenterType tells ComposeBridgeActivity which
         * presenter to build, and the two extras written here are the ones fromIntent reads back;
         * putSectionExtra gets null for a new feed.
         */
        private fun buildIntent(context: Context, section: Section?, navFrom: String) =
            ComposeBridgeActivity.createIntent(context, PresenterType.CustomFeeds).apply {
                IntentExtras.putSectionExtra(this, section)
                IntentExtras.putNavFromExtra(this, navFrom)
            }
    }

    /**
     * No lifecycle work is done here: each callback falls back to the empty default methods of
     * DefaultLifecycleObserver.
     */
    override val lifecycleObserver: DefaultLifecycleObserver = object : DefaultLifecycleObserver {

    }

    /**
     * Flows used by more than one step are collected once, above the step switch, so their latest
     * values are at hand on every step. Flows used by a single step are collected inside that
     * step's branch and are no longer collected once the branch leaves composition after its
     * transition.
     */
    @Composable
    override fun renderContent() {

        // One query is shared by the source search and the filter search, so text typed on one
        // step is still in the search bar when the other step opens.
        val searchBarText by viewModel.searchQueryFlow.collectAsState()

        // The user's own sections are suggested on the sources page, and the recommended filters
        // on the filters page. Both pages search into the same results.
        val suggestedSources by viewModel.sectionSources.collectAsState()

        val suggestedFilterSources by viewModel.searchSources.collectAsState()

        // The result list on both search steps: AddSources shows it when its state is Success, and
        // AddFilters shows it when its state is InclusiveFilter.
        val searchedSources by viewModel.recommendedSources.collectAsState()

        // The filters currently on the feed, read by the landing summary and by the review-filters
        // step.
        val filters by viewModel.filters.collectAsState()

        AppTheme {

            // The content lambda gets the page being drawn, which during a transition may be the
            // outgoing one. Branch on pageState, not on viewModel.getScreen().
            AnimatedContent(
                targetState = viewModel.getScreen(),
                label = "customfeedPageAnimator"
            ) { pageState ->

                when (pageState) {

                    // Sources search step. Grid taps here always arrive with isSelected true, so
                    // in practice this step only calls selectSource; removal happens on the review
                    // step. Both Done and close call onContinueClicked.
                    FeedSetupStep.AddSources -> {

                        // Collected only while this step is composed. It picks between the loading
                        // placeholders, the error text and the resolved lists.
                        val sourceResultsState by viewModel.feedStateFlow.collectAsState()

                        AddSourcesScreen(
                            searchBarText = searchBarText,
                            uiState = sourceResultsState,
                            suggestedSources = suggestedSources,
                            searchedSources = searchedSources,
                            onSourceSelected = { source: FeedSource, isSelected: Boolean ->
                                if (isSelected) viewModel.selectSource(source) else viewModel.onSourceRemoved(source)
                            },
                            onAddRssFeed = viewModel::onAddRssFeedSelected,
                            onSearchBarCleared = viewModel::resetSearch,
                            onSearchBarTextChanged = viewModel::onSearchTextChanged,
                            onDoneButtonClick = {
                                viewModel.onContinueClicked()
                            }
                        )
                    }

                    FeedSetupStep.Landing -> {

                        val landingPageUiState by viewModel.landingStateFlow.collectAsState()

                        // Remembered inside this branch, so the flag goes back to false whenever
                        // the landing step leaves composition and returns.
                        var showExitDialog by remember { mutableStateOf(false) }

                        // The getters here are plain calls made during composition. The values
                        // shown follow them each time this branch recomposes.
                        LandingScreen(
                            uiState = landingPageUiState,
                            hasUnsavedChanges = viewModel.hasChanges(),
                            title = viewModel.getTitle(),
                            authorName = viewModel.getUserName(),
                            authorImageUrl = viewModel.getRssUrl(),
                            ranking = viewModel.getRanking(),
                            sources = viewModel.selectedSources.collectAsState().value,
                            localFiltersList = filters,
                            onNavigate = viewModel::setScreen,
                            onSourceSelected = { viewModel.onRecommendedSourceClicked(activity, it) },
                            onTextFieldValueChange = viewModel::onTitleChanged,
                            onFeedNameInputDone = {
                                viewModel.onTitleCompleted()
                            },
                            onExpandableSectionClicked = { section ->
                                viewModel.onExpandableSectionSelected(section)
                            },
                            onCancelPressed = {
                                if (viewModel.hasChanges()) {
                                    // With unsaved changes, leaving waits on the dialog below. The
                                    // system back button takes this same path through the
                                    // BackHandler in LandingScreen.
                                    showExitDialog = true
                                } else {
                                    // Nothing would be lost, so the activity closes at once.
                                    activity.finish()
                                }
                            },
                            onSavePressed = {
                                viewModel.onRefreshClicked()
                            },
                        )

                        // The save has gone through: the builder is done.
                        if (landingPageUiState.feedFinished) {
                            // Keyed on Unit, so finish runs once for as long as feedFinished stays
                            // true in composition. Calling finish straight from composition would
                            // repeat on every recomposition.
                            LaunchedEffect(Unit) { activity.finish() }
                        }

                        if (showExitDialog) {
                            // hasChanges is read again while the dialog is shown, and only the
                            // dialog's body line depends on it.
                            ShowLoseChangesOnExitDialog(
                                shouldShowSaveChangesDialog = viewModel.hasChanges(),
                                onDismiss = { showExitDialog = false },
                                onOKButtonClick = { activity.finish() },
                            )
                        }
                    }

                    FeedSetupStep.AddFilters -> {

                        // getAllSources() is called in composition and its flow collected. Its
                        // state picks the header text and which list AddFiltersScreen shows.
                        val addFiltersState by viewModel.getAllSources().collectAsState()

                        // Follows the same add-only pattern as the sources step: grid taps report
                        // isSelected true, so each tap calls addFilter with the filter type of the
                        // current state. Done moves on to ReviewFilters rather than back to the
                        // landing page.
                        AddFiltersScreen(
                            addFiltersState = addFiltersState,
                            filterSuggestionSources = suggestedFilterSources,
                            filterSearchSources = searchedSources,
                            searchBarText = searchBarText,
                            onSourceSelected = { filterType, source, isSelected ->
                                if (isSelected) viewModel.addFilter(filterType, source) else viewModel.removeFilter(filterType, source)
                            },
                            onSearchBarCleared = viewModel::resetSearch,
                            onSearchBarTextChanged = viewModel::onSearchTextChanged,
                            onDoneButtonClicked = {
                                viewModel.setScreen(FeedSetupStep.ReviewFilters)
                            }
                        )
                    }

                    // Reached from the landing EDIT button when sources exist. Taps here only
                    // report isChecked false, which removes the source. Add returns to the search
                    // step, and close or back call onContinueClicked, the same call the search
                    // step's Done makes.
                    FeedSetupStep.ReviewSources -> {
                        ReviewSourcesScreen(
                            sourcesList = viewModel.selectedSources.collectAsState().value,
                            onSourceSelected = { source, isChecked ->
                                if (isChecked) viewModel.selectSource(source) else viewModel.onSourceRemoved(source)
                            },
                            onAddButtonPressed = {
                                viewModel.setScreen(FeedSetupStep.AddSources)
                            },
                            onCloseButtonPressed = {
                                viewModel.onContinueClicked()
                            })
                    }

                    // Reached from both the ADD and EDIT filter buttons on the landing page. Save,
                    // the back arrow and system back all call onBackClicked. Ranking changes and
                    // filter removals go to the ViewModel as they happen, not on save.
                    FeedSetupStep.ReviewFilters -> {
                        ReviewFiltersScreen(
                            filterList = filters,
                            ranking = viewModel.getRanking(),
                            onRankingSelected = {
                                viewModel.onRankingSelected(it)
                            },
                            onFilterSelected = { original, isChecked ->
                                viewModel.toggleFilter(original, isChecked)
                            },
                            onFilterTypeSelected = {
                                viewModel.onFilterTypeSelected(it)
                            },
                            onSaveFiltersPressed = {
                                viewModel.onBackClicked()
                            })
                    }
                }
            }
        }
    }

    /***
     * |---------------------------------------|
     *  Landing Screen Composable
     * |---------------------------------------|
     *
     */

    @Composable
    private fun LandingScreen(
        uiState: LandingPageUiState,
        hasUnsavedChanges: Boolean,
        title: String,
        authorName: String,
        authorImageUrl: String,
        ranking: BoardRanking,
        sources: List<FeedSource>,
        localFiltersList: List<FilteredFeedSource>,
        onNavigate: (FeedSetupStep) -> Unit,
        onSourceSelected: (feedSource: FeedSource) -> Unit,
        onTextFieldValueChange: (String) -> Unit,
        onFeedNameInputDone: () -> Unit,
        onExpandableSectionClicked: (section: ExpandableSection) -> Unit,
        onCancelPressed: () -> Unit,
        onSavePressed: () -> Unit,
    ) {

        // Stacks the title bar, the title row, the author line or naming prompt, then the Sources
        // and Filters blocks. Each block shows either its expanded list or a summary paragraph. At
        // most one block is expanded at a time, because both test the single
        // expandableSectionState.
        Column(Modifier.fillMaxWidth()) {

            // Finish stays disabled until the state reports both a title and sources, and is drawn
            // filled only while there are unsaved changes. The close icon shares onCancelPressed
            // with the back button.
            TitleBar(
                title = "",
                trailingHighlighted = hasUnsavedChanges,
                trailingText = "Finish",
                trailingEnabled = uiState.hasTitleAndSources,
                showClose = true,
                onClose = onCancelPressed,
                onTrailingClick = onSavePressed,
            )

            // Used to drop focus from the title field whenever the user commits the title or opens
            // another section.
            val currentFocusManager = LocalFocusManager.current

            // Remembered so the same requester stays attached to the title field across
            // recompositions. The EDIT button and the naming prompt use it to move focus into the
            // field.
            val focusRequester = remember { FocusRequester() }

            Row(verticalAlignment = Alignment.CenterVertically) {

                // The shown value is title.uppercase(), so the field always shows upper case
                // whatever case the ViewModel keeps for the title.
                FeedFieldEntry(
                    modifier = Modifier
                        .weight(1F, true)
                        .height(60.dp),
                    value = title.uppercase(),
                    onValueChange = onTextFieldValueChange,
                    textStyle = TextStyles.Label.regular,
                    colors = FLTextFieldDefaults.colorsPrimaryTextField,
                    placeholder = "Title",
                    focusRequester = focusRequester,
                    onFocusChanged = { focused ->
                        if (focused.isFocused && uiState.expandableSectionState != ExpandableSection.EditTitle) {
                            // Gaining focus opens the title section unless it is already open, so
                            // the same section is not sent twice.
                            onExpandableSectionClicked(ExpandableSection.EditTitle)
                        } else if (!focused.isFocused && title.isNotEmpty()) {
                            // Leaving the field with a non-empty title commits it. An empty title
                            // is not committed on losing focus.
                            onFeedNameInputDone()
                            currentFocusManager.clearFocus()
                        }
                    },
                    keyboardActions = KeyboardActions(
                        onDone = {
                            onFeedNameInputDone()
                            currentFocusManager.clearFocus()
                            onExpandableSectionClicked(ExpandableSection.Sources)
                        },
                        onNext = {
                            onFeedNameInputDone()
                            currentFocusManager.clearFocus()
                            onExpandableSectionClicked(ExpandableSection.Sources)
                        }
                    ),
                )

                // The title is being edited while its section is open or no title was set yet
                val isEditingTitle =
                    uiState.expandableSectionState == ExpandableSection.EditTitle || !uiState.titleComplete

                // One button switches between committing and editing. It reads SET while the title
                // section is open or no title is complete, and EDIT once a title is complete and
                // another section is open.
                flTextButton(
                    text = if (isEditingTitle) "SET" else "EDIT",
                    onClick = {
                        if (isEditingTitle) {
                            // Commits the typed title and takes focus off the field.
                            onFeedNameInputDone()
                            currentFocusManager.clearFocus()
                        } else {
                            // The section switch is sent before focus moves into the field.
                            onExpandableSectionClicked(ExpandableSection.EditTitle)
                            focusRequester.requestFocus()
                        }
                    },
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(horizontal = 4.dp),
                    enabled = true,
                    colors = if (uiState.titleComplete)
                        FLButtonDefaults.outlinedButtonColors()
                    else
                        FLButtonDefaults.buttonColors(),
                )
            }

            // Once a title is committed, the author line replaces the naming prompt.
            if (uiState.titleComplete) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    Spacer(Modifier.width(16.dp))

                    UserAvatar(
                        size = 22.dp,
                        name = authorName,
                        avatarUrl = authorImageUrl,
                    )

                    Spacer(Modifier.width(4.dp))

                    // The weighted column takes the rest of the row, so a long name is cut to one
                    // line with an ellipsis instead of widening the row.
                    Column(modifier = Modifier.weight(1F)) {
                        Text(
                            text = authorName,
                            color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = TextStyles.Title.small,
                        )
                    }
                }

            } else {
                // Tapping the prompt moves focus into the title field, which opens the title
                // section through onFocusChanged.
                Text(
                    modifier = Modifier
                        .padding(start = 24.dp, end = 8.dp)
                        .clickable(onClick = { focusRequester.requestFocus() }),
                    text = "Name your custom feed",
                    color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                    style = TextStyles.Body.regular,
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Sources unlock once a title is committed, and stay unlocked whenever sources already
            // exist, even if titleComplete is false.
            val sourcesEnabled = uiState.titleComplete || uiState.hasSources

            /***
             * |---------------------------------------|
             *  SOURCES GROUPED LISTING
             * |---------------------------------------|
             *
             */
            Row(modifier = Modifier.fillMaxWidth()) {

                // When disabled, the header is dimmed and its click does nothing. When enabled, a
                // tap drops focus from the title field and opens the sources section.
                Text(
                    modifier = Modifier
                        .weight(1F, true)
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .clickable(enabled = sourcesEnabled, onClick = {
                            currentFocusManager.clearFocus()
                            onExpandableSectionClicked(ExpandableSection.Sources)
                        }),
                    text = "Sources",
                    color = if (sourcesEnabled)
                        colorResource(id = com.flipboard.ui.core.R.color.text_primary)
                    else
                        colorResource(id = com.flipboard.ui.core.R.color.text_dim),
                    style = TextStyles.Label.regular,
                )

                if (sourcesEnabled) {
                    // With sources present, EDIT goes to the review step; otherwise SELECT goes
                    // straight to the search step. The filled style marks the empty case.
                    flTextButton(
                        text = if (uiState.hasSources) "EDIT" else "SELECT",
                        onClick = {
                            onNavigate(
                                if (uiState.hasSources) FeedSetupStep.ReviewSources
                                else FeedSetupStep.AddSources
                            )
                        },
                        modifier = Modifier
                            .align(Alignment.CenterVertically)
                            .padding(horizontal = 4.dp),
                        enabled = true,
                        colors = if (!uiState.hasSources)
                            FLButtonDefaults.buttonColors()
                        else
                            FLButtonDefaults.outlinedButtonColors(),
                    )
                }
            }

            // Expanded only when the sources section is open, there is something to list and
            // sources are enabled. Every other case falls back to the summary text, which is also
            // the tap target that opens the section.
            if (uiState.expandableSectionState == ExpandableSection.Sources && sources.isNotEmpty() && sourcesEnabled) {
                // weight(1F, false) lets the list take at most the height left in the column
                // without being made to fill it. The filters block below therefore stays on screen
                // while this list scrolls.
                LazyColumn(
                    modifier = Modifier
                        .padding(start = 16.dp)
                        .weight(1F, false)
                        .background(colorResource(id = com.flipboard.ui.core.R.color.surface_primary)),
                    state = rememberLazyListState(),
                ) {
                    // One grouped grid per type, in this order. Other types such as Domain or
                    // Source are not listed, and a type with no sources adds no items. Taps go to
                    // onRecommendedSourceClicked together with the activity.
                    mAddFilterSection(sources, SourceType.Topic, true, onSourceSelected)
                    mAddFilterSection(sources, SourceType.RssFeed, true, onSourceSelected)
                    mAddFilterSection(sources, SourceType.Magazine, true, onSourceSelected)
                    mAddFilterSection(sources, SourceType.Profile, true, onSourceSelected)
                }
            } else {
                // The collapsed summary for this block; SourcesCollapsedSummary describes how its
                // sentence is built.
                SourcesCollapsedSummary(
                    modifier = Modifier
                        .padding(start = 24.dp, end = 16.dp, top = 8.dp, bottom = 8.dp)
                        .clickable(enabled = sourcesEnabled, onClick = {
                            currentFocusManager.clearFocus()
                            onExpandableSectionClicked(ExpandableSection.Sources)
                        }),
                    enabled = sourcesEnabled,
                    sourcesList = sources,
                )
            }

            Spacer(Modifier.height(16.dp))

            // Filters unlock only once at least one source exists; a title alone does not unlock
            // them.
            val filtersEnabled = uiState.hasSources

            Row {

                Text(
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .weight(1F, true)
                        .clickable(enabled = filtersEnabled, onClick = {
                            currentFocusManager.clearFocus()
                            onExpandableSectionClicked(ExpandableSection.Filters)
                        }),
                    text = "Filters (optional)",
                    color = if (filtersEnabled)
                        colorResource(id = com.flipboard.ui.core.R.color.text_primary)
                    else
                        colorResource(id = com.flipboard.ui.core.R.color.text_dim),
                    style = TextStyles.Label.regular,
                )

                if (filtersEnabled) {
                    // ADD and EDIT both open ReviewFilters. Only the label and the filled or
                    // outlined style depend on whether any filters exist.
                    flTextButton(
                        text = if (localFiltersList.isEmpty()) "ADD" else "EDIT",
                        colors = if (localFiltersList.isEmpty())
                            FLButtonDefaults.buttonColors()
                        else
                            FLButtonDefaults.outlinedButtonColors(),
                        modifier = Modifier
                            .align(Alignment.CenterVertically)
                            .padding(horizontal = 4.dp),
                        onClick = {
                            onNavigate(FeedSetupStep.ReviewFilters)
                        },
                    )
                }
            }

            // Unlike the sources block, this expands even with no filters set, showing only the
            // ranking dropdown in that case.
            if (uiState.expandableSectionState == ExpandableSection.Filters && filtersEnabled) {
                LazyColumn(
                    modifier = Modifier
                        .padding(start = 16.dp)
                        .weight(1F, false)
                        .fillMaxWidth()
                        .background(colorResource(id = com.flipboard.ui.core.R.color.surface_primary)),
                    state = rememberLazyListState(),
                ) {
                    item {
                        // Calls the ViewModel directly instead of going through a LandingScreen
                        // parameter. The option shows the ranking argument, so a new choice
                        // appears once renderContent recomposes with it.
                        LandingPageRankingOption(ranking) {
                            viewModel.onRankingSelected(it)
                        }
                    }

                    // This assignment compiles, so FilteredFeedSource is a FeedSource, and the
                    // same section builder can list filters.
                    val filteredSources: List<FeedSource> = localFiltersList
                    // Only topic and profile filters are listed here, in grids that are not
                    // selectable. A tap still reaches onSourceSelected.
                    mAddFilterSection(filteredSources, SourceType.Topic, false, onSourceSelected)
                    mAddFilterSection(filteredSources, SourceType.Profile, false, onSourceSelected)
                }
            } else {
                // The collapsed filters text shows a count or an explanation;
                // FiltersCollapsedSummary describes which.
                FiltersCollapsedSummary(
                    modifier = Modifier
                        .padding(start = 24.dp, end = 16.dp, top = 8.dp, bottom = 8.dp)
                        .clickable(enabled = filtersEnabled, onClick = {
                            currentFocusManager.clearFocus()
                            onExpandableSectionClicked(ExpandableSection.Filters)
                        }),
                    enabled = filtersEnabled,
                    filtersList = localFiltersList,
                )
            }
        }

        // Back goes through the same unsaved-changes check as the close icon instead of finishing
        // the activity directly.
        BackHandler {
            onCancelPressed()
        }
    }

    /**
     * A dropdown for the feed's sort order. The anchor shows the title and description of the
     * ranking passed in, and the menu lists every BoardRanking value by title. Choosing one closes
     * the menu and reports the value, but the anchor text changes only when the caller passes the
     * new ranking back.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun LandingPageRankingOption(
        ranking: BoardRanking,
        onCheckedChange: (ranking: BoardRanking) -> Unit
    ) {
        // Tracks whether the menu is open, not a checked value. It starts closed each time this
        // option enters composition.
        val checked = remember {
            mutableStateOf(value = false)
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 4.dp),
        ) {
            ExposedDropdownMenuBox(
                expanded = checked.value,
                onExpandedChange = { checked.value = it },
                modifier = Modifier.fillMaxWidth(),
            ) {

                // menuAnchor marks this column as the anchor that the menu is placed against.
                Column(modifier = Modifier.menuAnchor()) {

                    Text(
                        text = getRankingTitle(ranking),
                        color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                        style = TextStyles.Label.regular,
                    )

                    Text(
                        text = getRankingDescription(ranking),
                        color = colorResource(id = com.flipboard.ui.core.R.color.text_dim),
                        style = TextStyles.Body.small,
                    )
                }

                ExposedDropdownMenu(
                    expanded = checked.value,
                    onDismissRequest = { checked.value = false },
                ) {
                    // Built from values(), so each BoardRanking value gets an item, and
                    // getRankingTitle must map any value added.
                    BoardRanking.values().forEach { option ->
                        DropdownMenuItem(
                            text = { Text(text = getRankingTitle(option)) },
                            onClick = {
                                checked.value = false
                                onCheckedChange(option)
                            },
                        )
                    }
                }
            }
        }
    }

    /**
     * The when is an expression over the enum with no else branch. It covers every BoardRanking
     * value, and a new value stops this from compiling until a string is mapped for it.
     */
    private fun getRankingTitle(ranking: BoardRanking): String {
        return activity.getString(
            when (ranking) {
                BoardRanking.personalized -> flipboard.core.R.string.custom_feeds_sort_option_personalized_title
                BoardRanking.age -> flipboard.core.R.string.custom_feeds_sort_option_most_recent_title
            }
        )
    }

    /**
     * The same mapping as getRankingTitle, pointing to the matching description strings.
     */
    private fun getRankingDescription(ranking: BoardRanking): String {
        return activity.getString(
            when (ranking) {
                BoardRanking.personalized -> flipboard.core.R.string.custom_feeds_sort_option_personalized_description
                BoardRanking.age -> flipboard.core.R.string.custom_feeds_sort_option_most_recent_description
            }
        )
    }

    /**
     * Adds one grouped grid of a single source type to a LazyColumn. It filters the list with
     * getSourceType, builds a header holding the count, and adds nothing when no source matches.
     * Magazines use the two-column grid and every other type the flow grid. For example, a list
     * with two topics and one profile, called with Topic, adds one grid headed "Topics (2)".
     */
    private fun LazyListScope.mAddFilterSection(
        sources: List<FeedSource>,
        sourceType: SourceType,
        isEditable: Boolean,
        onSourceSelected: (feedSource: FeedSource) -> Unit
    ) {

        val filteredSources: List<FeedSource> = sources.filter {
            it.getSourceType() == sourceType
        }

        // Source, Domain and Unknown get an empty header. The landing page only asks for Topic,
        // RssFeed, Magazine and Profile.
        val headerTitle = when (sourceType) {
            SourceType.Magazine -> "Magazines (${filteredSources.size})"
            SourceType.RssFeed -> "Rss Feeds (${filteredSources.size})"
            SourceType.Source -> ""
            SourceType.Profile -> "Profiles (${filteredSources.size})"
            SourceType.Domain -> ""
            SourceType.Unknown -> ""
            SourceType.Topic -> "Topics (${filteredSources.size})"
        }

        if (filteredSources.isNotEmpty()) {

            if (sourceType == SourceType.Magazine) {

                // Both counts are the full list size and no expand callback is given, so the
                // section cannot be toggled from here. isEditable becomes isSelectable.
                sourceFlowTwoColumnGrid(
                    headerText = headerTitle,
                    feedSources = filteredSources,
                    isExpanded = false,
                    isSelectable = isEditable,
                    collapsedCount = filteredSources.size,
                    expandedCount = filteredSources.size,
                    onExpandClicked = null,
                    onSourceClick = { source, _ -> onSourceSelected(source) },
                )

            } else {

                sourceFlowGrid(
                    headerText = headerTitle,
                    feedSources = filteredSources,
                    isExpanded = false,
                    isSelectable = isEditable,
                    collapsedCount = filteredSources.size,
                    expandedCount = filteredSources.size,
                    onExpandClicked = null,
                    onSourceClick = { source, _ -> onSourceSelected(source) },
                )
            }
        }

    }

    /**
     * The collapsed text for the filters block. It gives the number of filters when any exist and
     * the block is enabled, and a fixed explanation otherwise; a disabled block is dimmed. For
     * example, three filters give "3 filters set on your custom feed. Click here for more
     * details."
     */
    @Composable
    private fun FiltersCollapsedSummary(
        modifier: Modifier,
        enabled: Boolean,
        filtersList: List<FilteredFeedSource>
    ) {
        val summary = if (filtersList.isNotEmpty() && enabled) {

            "${filtersList.size} filters set on your custom feed. Click here for more details."
        } else {
            "Your custom feed will consist of all the content from the sources you\u2019ve selected.\n\nBy adding filters, you can refine and tailor the content to exactly what you want to see."
        }

        val color = if (enabled) colorResource(id = com.flipboard.ui.core.R.color.text_primary) else
            colorResource(id = com.flipboard.ui.core.R.color.text_dim)

        Text(
            text = summary,
            modifier = modifier,
            color = color,
            style = TextStyles.Body.small,
        )
    }


    /**
     * Builds one sentence from the selected sources: up to three topics by name, then a magazine
     * count, then a profile count, each clause joined to the one before it. With nothing selected,
     * or with the block disabled, a fixed prompt is shown instead. For example, topics A, B and C
     * plus one magazine give "#A, #B, and #C, 1 magazine . Click here for more details."
     */
    @Composable
    private fun SourcesCollapsedSummary(
        modifier: Modifier,
        enabled: Boolean,
        sourcesList: List<FeedSource>,
    ) {
        val summary = if (sourcesList.isNotEmpty() && enabled) {

            // RSS feeds and other types are not mentioned in the sentence. A list holding only RSS
            // feeds gives just the closing prompt.
            val topicsList = sourcesList.filter { it.getSourceType() == SourceType.Topic }
            val magazinesList = sourcesList.filter { it.getSourceType() == SourceType.Magazine }
            val profilesList = sourcesList.filter { it.getSourceType() == SourceType.Profile }

            var summaryText = ""
            if (topicsList.isNotEmpty()) {

                // At most three topics are named, the rest are counted
                val count = topicsList.size
                // Names at most three topics. "and " is added before the third only when there are
                // exactly three, and a comma follows every named topic except the last one in the
                // full list. For example, two topics give "#A, #B", and five give "#A, #B, #C, "
                // before the count below.
                topicsList.take(3).forEachIndexed { index, feedSource ->
                    if (index == (count - 1) && count == 3) {
                        summaryText += "and "
                    }
                    summaryText += "#${feedSource.getTitle()}"

                    if (index < (count - 1)) {
                        summaryText += ", "
                    }
                }

                // Summarize Topics
                if (topicsList.size > 3) {
                    // Reached only with four or more topics. The first three are named and the
                    // rest counted, so five topics end in "and 2 other topics".
                    summaryText += "and ${count - 3} other topics"
                }

                // Ends the topic clause with a full stop when nothing follows it, and with a comma
                // when magazines or profiles come next.
                if (profilesList.isEmpty() && magazinesList.isEmpty()) {
                    summaryText += ". "
                } else {
                    summaryText += ", "
                }
            }

            if (magazinesList.isNotEmpty()) {
                // Singular for one magazine. The ending after the count depends on whether
                // profiles follow: two magazines followed by profiles give "2 magazines , ".
                summaryText +=
                    "${if (magazinesList.size == 1) "1 magazine " else "${magazinesList.size} magazines "}" +
                        "${if (profilesList.isNotEmpty()) ", " else ". "}"
            }

            if (profilesList.isNotEmpty()) {
                // Joins the profile count to any earlier clause with "as well as ".
                if (magazinesList.isNotEmpty() || topicsList.isNotEmpty()) {
                    summaryText += "as well as "
                }

                summaryText +=
                    if (profilesList.size == 1) "1 user profile. "
                    else
                        "${profilesList.size} user profiles. "
            }

            // Every non-empty summary ends with this prompt, since the text is also the tap target
            // that opens the section.
            summaryText += "Click here for more details."

            summaryText
        } else {
            "Select topics, profiles, or other sources that will provide content for your custom feed"
        }

        val color = if (enabled) colorResource(id = com.flipboard.ui.core.R.color.text_primary) else
            colorResource(id = com.flipboard.ui.core.R.color.text_dim)

        Text(
            text = summary,
            modifier = modifier,
            color = color,
            style = TextStyles.Body.small,
        )
    }

    /***
     * |---------------------------------------|
     *  Add Sources Screen Composable
     * |---------------------------------------|
     *
     */

    @Composable
    private fun AddSourcesScreen(
        searchBarText: String,
        uiState: FeedState2,
        suggestedSources: List<FeedSource>,
        searchedSources: List<FeedSource>,
        onSourceSelected: (feedSource: FeedSource, isChecked: Boolean) -> Unit,
        onAddRssFeed: (String) -> Unit,
        onSearchBarCleared: () -> Unit,
        onSearchBarTextChanged: (searchText: String) -> Unit,
        onDoneButtonClick: () -> Unit,
    ) {

        // The sources search step: a title bar, a search bar bound to the shared query, and a
        // crossfade over the search state. Close, Done and back all call onDoneButtonClick, so
        // there is no separate cancel path here.
        Column(modifier = Modifier.fillMaxSize()) {

            TitleBar(
                title = "Customize your Feed",
                trailingText = "Done",
                trailingEnabled = true,
                showClose = true,
                onClose = onDoneButtonClick,
                onTrailingClick = onDoneButtonClick,
            )

            SearchBar(
                searchBarText = searchBarText,
                onValueChanged = onSearchBarTextChanged,
                onClearClicked = onSearchBarCleared,
            )

            // Crossfade keys each state's content separately, so a new state value starts with
            // fresh expand flags below. The lambda's uiState, not the outer parameter, decides the
            // branch.
            Crossfade(
                targetState = uiState,
                label = "customfeedCrossFadeAnimation"
            ) { uiState ->

                when (uiState) {

                    FeedState2.Loading -> {
                        SelectSourcesLoadingContent()
                    }

                    is FeedState2.Error -> {
                        SelectSourcesErrorContent("ERROR: ${uiState.message}")
                    }

                    is FeedState2.Resolved -> {

                        // Empty (no search) shows the suggested list and Success shows the search
                        // results. Any other resolved state shows nothing.
                        val feedSources = when (uiState) {

                            is FeedState2.Empty -> {
                                suggestedSources
                            }

                            is FeedState2.Success -> {
                                searchedSources
                            }

                            else -> emptyList()
                        }

                        // Expand flags for each type, toggled from each grid's header. They last
                        // only as long as this resolved content stays composed.
                        var topicsSection by remember {
                            mutableStateOf(false)
                        }

                        var magazineSection by remember {
                            mutableStateOf(false)
                        }

                        var profileSection by remember {
                            mutableStateOf(false)
                        }

                        var rssFeedSection by remember {
                            mutableStateOf(false)
                        }

                        LazyColumn(
                            modifier = Modifier.fillMaxWidth(),
                            state = rememberLazyListState(),
                        ) {

                            // Each type is filtered out of the same list, so a source of any other
                            // type does not appear on this step.
                            val topics = feedSources.filter { it.getSourceType() == SourceType.Topic }
                            // isSelectable is false, so these grids only add: a tap always reports
                            // isChecked true.
                            sourceFlowGrid(
                                headerText = "Topics (${topics.size})",
                                feedSources = topics,
                                isExpanded = topicsSection,
                                isSelectable = false,
                                collapsedCount = topics.size,
                                expandedCount = topics.size,
                                onExpandClicked = { topicsSection = !topicsSection },
                                onSourceClick = { source, _ -> onSourceSelected(source, true) },
                            )

                            val magazines = feedSources.filter { it.getSourceType() == SourceType.Magazine }
                            // Magazines use the two-column layout, as on the landing page.
                            sourceFlowTwoColumnGrid(
                                headerText = "Magazines (${magazines.size})",
                                feedSources = magazines,
                                isExpanded = magazineSection,
                                isSelectable = false,
                                collapsedCount = magazines.size,
                                expandedCount = magazines.size,
                                onExpandClicked = { magazineSection = !magazineSection },
                                onSourceClick = { source, _ -> onSourceSelected(source, true) },
                            )

                            val profiles = feedSources.filter { it.getSourceType() == SourceType.Profile }
                            sourceFlowGrid(
                                headerText = "Profiles (${profiles.size})",
                                feedSources = profiles,
                                isExpanded = profileSection,
                                isSelectable = false,
                                collapsedCount = profiles.size,
                                expandedCount = profiles.size,
                                onExpandClicked = { profileSection = !profileSection },
                                onSourceClick = { source, _ -> onSourceSelected(source, true) },
                            )

                            val rssFeeds = feedSources.filter { it.getSourceType() == SourceType.RssFeed }
                            // Any tap in the RSS grid adds the current search text as a feed; the
                            // tapped item itself is not passed on.
                            sourceFlowGrid(
                                headerText = "Rss Feeds (${rssFeeds.size})",
                                feedSources = rssFeeds,
                                isExpanded = rssFeedSection,
                                isSelectable = false,
                                collapsedCount = rssFeeds.size,
                                expandedCount = rssFeeds.size,
                                onExpandClicked = { rssFeedSection = !rssFeedSection },
                                onSourceClick = { _, _ -> onAddRssFeed(searchBarText) },
                            )

                            // The RSS entry: a feed's URL typed here is added, or the add request's error is shown.
                            item { AddSourcesSearchField(uiState, searchBarText, onAddRssFeed) }
                        }
                    }

                    else -> {}
                }
            }
        }

        // Back acts like Done and continues with the selection instead of discarding it.
        BackHandler {
            onDoneButtonClick()
        }
    }

    /**
     * Add Filter Composable
     * Displays search sources for filtering
     */
    @Composable
    fun AddFiltersScreen(
        addFiltersState: FeedFilter,
        filterSuggestionSources: List<FeedSource>,
        filterSearchSources: List<FeedSource>,
        searchBarText: String,
        onSourceSelected: (filterType: FilterType, feedSource: FeedSource, isChecked: Boolean) -> Unit,
        onSearchBarCleared: () -> Unit,
        onSearchBarTextChanged: (searchText: String) -> Unit,
        onDoneButtonClicked: () -> Unit,
    ) {

        // Exhaustive over FilterType, so the header always names the kind of filter a tap will
        // add.
        val filterTitle = when (addFiltersState.filter) {

            FilterType.Inclusive -> {

                "Show me content with:"
            }

            FilterType.Exclusive -> {

                "Don't show me content with:"
            }
        }

        Column(modifier = Modifier.fillMaxSize()) {

            // showClose is false with a non-null onClose, so a back arrow is drawn. The arrow,
            // Done and system back all go to onDoneButtonClicked.
            TitleBar(
                title = filterTitle,
                trailingText = "Done",
                trailingEnabled = true,
                showClose = false,
                onClose = onDoneButtonClicked,
                onTrailingClick = onDoneButtonClicked,
            )

            SearchBar(
                searchBarText = searchBarText,
                onValueChanged = onSearchBarTextChanged,
                onClearClicked = onSearchBarCleared,
            )

            // Crossfades over the whole filter state: DefaultFilter shows placeholders and
            // MessageFilter shows the error text.
            Crossfade(
                targetState = addFiltersState,
                label = "selectFilterTopicScreenAnimation"
            ) { uiState ->

                when (uiState) {

                    is FeedFilter.DefaultFilter -> {
                        AddFiltersLoadingContent()
                    }

                    is FeedFilter.MessageFilter -> {
                        SelectSourcesErrorContent("ERROR: ${uiState.message}")
                    }

                    is FeedFilter.ExclusiveFilter, is FeedFilter.InclusiveFilter -> {

                        // Exclusive (the recommendations) uses the suggestion list. Inclusive (a
                        // search) uses the search results.
                        val sources = if (addFiltersState is FeedFilter.ExclusiveFilter)
                            // This choice and the filter type passed on taps read addFiltersState,
                            // the current target, not the lambda's uiState. Content that is fading
                            // out therefore already uses the new state's list.
                            filterSuggestionSources
                        else
                            filterSearchSources

                        // Expand flags for each section. Like the sources step, they start false
                        // for each new state value.
                        var topicsSection by remember {
                            mutableStateOf(false)
                        }

                        var domainSection by remember {
                            mutableStateOf(false)
                        }

                        var profileSection by remember {
                            mutableStateOf(false)
                        }

                        LazyColumn(
                            modifier = Modifier.fillMaxWidth(),
                            state = rememberLazyListState(),
                        ) {

                            val topics = sources.filter { it.getSourceType() == SourceType.Topic }
                            // Each tap adds a filter of the current state's type, with isChecked
                            // true.
                            sourceFlowGrid(
                                headerText = "Topics (${topics.size})",
                                feedSources = topics,
                                isExpanded = topicsSection,
                                isSelectable = false,
                                collapsedCount = topics.size,
                                expandedCount = topics.size,
                                onExpandClicked = { topicsSection = !topicsSection },
                                onSourceClick = { source, _ ->
                                    onSourceSelected(addFiltersState.filter, source, true)
                                },
                            )

                            val domains = sources.filter { it.getSourceType() == SourceType.Domain }
                            // Domains get no header text, so they appear as a bare grid between
                            // topics and profiles.
                            sourceFlowGrid(
                                headerText = "",
                                feedSources = domains,
                                isExpanded = domainSection,
                                isSelectable = false,
                                collapsedCount = domains.size,
                                expandedCount = domains.size,
                                onExpandClicked = { domainSection = !domainSection },
                                onSourceClick = { source, _ ->
                                    onSourceSelected(addFiltersState.filter, source, true)
                                },
                            )

                            val profiles = sources.filter { it.getSourceType() == SourceType.Profile }
                            sourceFlowGrid(
                                headerText = "Profiles (${profiles.size})",
                                feedSources = profiles,
                                isExpanded = profileSection,
                                isSelectable = false,
                                collapsedCount = profiles.size,
                                expandedCount = profiles.size,
                                onExpandClicked = { profileSection = !profileSection },
                                onSourceClick = { source, _ ->
                                    onSourceSelected(addFiltersState.filter, source, true)
                                },
                            )
                        }
                    }

                    else -> {}
                }
            }
        }

        BackHandler {
            onDoneButtonClicked()
        }
    }

    /**
     * Placeholders for the three result types the filter step lists: topics, domains and profiles.
     */
    @Composable
    private fun AddFiltersLoadingContent() {

        SourcesLoadingContent(
            sourceTypes = listOf(
                SourceType.Topic,
                SourceType.Domain,
                SourceType.Profile,
            )
        )
    }

    /**
     * Review Filters Composable
     * Displays the ranking option and the filters set on the feed
     */
    @Composable
    private fun ReviewFiltersScreen(
        filterList: List<FilteredFeedSource>,
        ranking: BoardRanking,
        onRankingSelected: (BoardRanking) -> Unit,
        onFilterSelected: (FilteredFeedSource, Boolean) -> Unit,
        onFilterTypeSelected: (FilterType) -> Unit,
        onSaveFiltersPressed: () -> Unit,
    ) {

        // A copy of filterList taken on first composition. Later values of filterList do not
        // replace it while this screen stays composed, and each removal edits this copy as well as
        // calling the ViewModel.
        val filters = remember { mutableListOf<FilteredFeedSource>().apply { addAll(filterList) } }

        // Both filter groups start collapsed, and tapping a group's header toggles it.
        var showInclusiveFilters by remember { mutableStateOf(false) }

        var showExclusiveFilters by remember { mutableStateOf(false) }

        Box(modifier = Modifier.fillMaxSize()) {

            Column(modifier = Modifier.fillMaxWidth()) {

                TitleBar(
                    title = "Edit Filters and Sorting",
                    trailingText = "Save",
                    trailingEnabled = true,
                    showClose = false,
                    onClose = onSaveFiltersPressed,
                    onTrailingClick = onSaveFiltersPressed,
                )

                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    state = rememberLazyListState(),
                ) {

                    // The dropdown reports through onRankingSelected, which renderContent sends
                    // straight to the ViewModel.
                    item {
                        LandingPageRankingOption(ranking, onRankingSelected)
                    }

                    item {
                        Text(
                            text = "Show me content with:",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Each header tap toggles the group and also tells the
                                    // ViewModel which filter type was picked, whether the group is
                                    // opening or closing.
                                    showInclusiveFilters = !showInclusiveFilters
                                    onFilterTypeSelected(FilterType.Inclusive)
                                },
                            style = TextStyles.Label.regular,
                        )
                    }

                    if (showInclusiveFilters) {
                        // Lists only inclusive filters. A tap removes the filter from the local
                        // copy and sends toggleFilter with false.
                        items(filters.filter { it.filterType == FilterType.Inclusive }) { filter ->
                            Text(
                                text = filter.getTitle(),
                                modifier = Modifier.clickable {
                                    // The local copy is changed before the ViewModel call.
                                    filters.remove(filter)
                                    onFilterSelected(filter, false)
                                },
                            )
                        }
                    }

                    item {
                        Text(
                            text = "Don't show me content with:",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Same as the inclusive header, reporting the Exclusive type.
                                    showExclusiveFilters = !showExclusiveFilters
                                    onFilterTypeSelected(FilterType.Exclusive)
                                },
                            style = TextStyles.Label.regular,
                        )
                    }

                    if (showExclusiveFilters) {
                        // Lists only exclusive filters, removed the same way as the inclusive
                        // ones.
                        items(filters.filter { it.filterType == FilterType.Exclusive }) { filter ->
                            Text(
                                text = filter.getTitle(),
                                modifier = Modifier.clickable {
                                    filters.remove(filter)
                                    onFilterSelected(filter, false)
                                },
                            )
                        }
                    }
                }
            }
        }

        // Back leaves through the same onBackClicked path as Save and the arrow.
        BackHandler {
            onSaveFiltersPressed()
        }
    }


    /**
     * Review Sources Composable
     * Displays the selected sources for reviewing
     */
    @Composable
    private fun ReviewSourcesScreen(
        sourcesList: List<FeedSource>,
        onSourceSelected: (feedSource: FeedSource, isChecked: Boolean) -> Unit,
        onAddButtonPressed: () -> Unit,
        onCloseButtonPressed: () -> Unit,
    ) {

        // A copy of the selection taken on first composition. Taps remove from it and report the
        // removal, and a later sourcesList does not replace it while the screen stays composed.
        val viewState = remember {
            mutableListOf<FeedSource>().apply { addAll(sourcesList) }
        }

        Column(modifier = Modifier.fillMaxSize()) {

            // Add returns to the search step, while the arrow and back both call
            // onCloseButtonPressed.
            TitleBar(
                title = "Review Sources",
                trailingHighlighted = false,
                trailingText = "Add",
                trailingEnabled = true,
                showClose = false,
                onClose = onCloseButtonPressed,
                onTrailingClick = onAddButtonPressed,
            )

            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        color = colorResource(id = com.flipboard.ui.core.R.color.surface_primary)
                    ),
                state = rememberLazyListState(),
            ) {
                // Shown expanded and selectable, with no header. A tap only ever unselects,
                // reporting isChecked false.
                sourceFlowGrid(
                    headerText = "",
                    feedSources = viewState,
                    isExpanded = true,
                    isSelectable = true,
                    collapsedCount = viewState.size,
                    expandedCount = viewState.size,
                    onExpandClicked = null,
                    onSourceClick = { source, _ ->
                        viewState.remove(source)
                        onSourceSelected(source, false)
                    },
                )
            }
        }

        BackHandler {
            onCloseButtonPressed()
        }
    }

    /**
     * The error line shared by both search steps; callers add the ERROR prefix.
     */
    @Composable
    private fun SelectSourcesErrorContent(message: String) {

        Text(
            text = message,
            modifier = Modifier
                .height(48.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
            textAlign = TextAlign.Center,
            style = TextStyles.Title.regular,
        )
    }

    /**
     * Select Sources Loading Composable
     * Loading animation for source search results
     * Used by the following Screens: AddSourcesScreen
     */

    @Composable
    private fun SelectSourcesLoadingContent() {

        // Placeholders for topics, magazines and profiles; RSS feeds get none.
        SourcesLoadingContent(
            sourceTypes = listOf(
                SourceType.Topic,
                SourceType.Magazine,
                SourceType.Profile,
            )
        )
    }

    /**
     * Confirmation dialog shown before leaving with unsaved changes
     */
    @Composable
    private fun ShowLoseChangesOnExitDialog(
        shouldShowSaveChangesDialog: Boolean,
        onDismiss: () -> Unit,
        onOKButtonClick: () -> Unit,
    ) {

        // Both the dismiss request and the callback after STAY are onDismiss, which only hides the
        // dialog. Only the EXIT action reaches onOKButtonClick. Tapping outside does not close it.
        flDialog(
            onDismiss,
            "STAY",
            onDismiss,
            dismissText = "EXIT",
            onDismissClick = onOKButtonClick,
            title = {
                Text(text = "Discard changes?")
            },
            content = {
                if (shouldShowSaveChangesDialog) {
                    // Shown only while shouldShowSaveChangesDialog is true; the title is always
                    // shown.
                    Text(text = "Your changes have not been saved.")
                }
            },
            dismissOnClickOutside = false,
        )
    }

    /**
     * Title bar with a close or back icon, a title and a trailing action button
     */
    @Composable
    private fun TitleBar(
        title: String,
        trailingHighlighted: Boolean = false,
        trailingText: String,
        trailingEnabled: Boolean,
        showClose: Boolean,
        onClose: (() -> Unit)?,
        onTrailingClick: () -> Unit,
    ) {

        // A fixed 64dp row holding an optional leading icon, a centred title that takes the
        // remaining width, and the trailing button. For example, the landing page passes an empty
        // title, so only the close icon and Finish can be seen.
        Row(
            modifier = Modifier
                .height(64.dp)
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {

            // Every caller in this file passes a non-null onClose, so the icon is always drawn.
            // showClose picks Close over ArrowBack.
            if (onClose != null) {
                flIconButton(
                    if (showClose) Icons.Filled.Close else Icons.Filled.ArrowBack,
                    onClose,
                    color = colorResource(id = com.flipboard.ui.core.R.color.text_primary)
                )
            }

            Text(
                text = title,
                modifier = Modifier.weight(1f, true),
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                textAlign = TextAlign.Center,
                style = TextStyles.Title.regular,
            )

            // Filled when trailingHighlighted is true and outlined otherwise. trailingEnabled
            // turns taps off.
            flButton(
                text = trailingText,
                onClick = onTrailingClick,
                modifier = Modifier.padding(end = 16.dp),
                enabled = trailingEnabled,
                colors = if (trailingHighlighted) FLButtonDefaults.buttonColors() else FLButtonDefaults.outlinedButtonColors(),
            )
        }
    }
}
