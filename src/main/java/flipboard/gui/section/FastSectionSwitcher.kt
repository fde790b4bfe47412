/*
 * Builds a bottom-sheet switcher for a section. The constructor inflates a content guide into a
 * ViewFlipper, fills its header and RecyclerView adapter, and then branches on the kind of
 * section: user board, topic board, magazine, topic, profile, or any other. Most branches load
 * rows through Rx chains that end with adapter.setItems followed by notifyItemsChanged. For user
 * boards, the companion's addSourceRows and editSection form a loop: each add or remove calls a
 * board-edit endpoint and rebuilds the rows from the returned BoardsResponse. pushView and
 * popToRoot keep a stack of views in the flipper, and show() must be called before anything is
 * displayed.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.widget.ViewFlipper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.boards.shareSectionInvitation
import app.boards.recordMagazineEdit
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.bottomsheet.BottomSheetBehavior
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.OverflowMenu
import flipboard.gui.SwipeDismissBottomSheetDialog
import flipboard.gui.board.showEditSectionIfOwner
import flipboard.gui.board.showSectionActions
import flipboard.io.Favorites
import flipboard.model.BoardsResponse
import flipboard.model.Image
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.isOwnedBy
import flipboard.toolbox.usage.UsageEvent
import ads.IntentFactory
import ads.formatTopicHeader
import app.rx.LoggingDisposableObserver
import app.search.SearchView2
import sources.SourcePicker
import messages.AppLogger
import app.toc.TocSectionActions
import usage.UsageEventFactory
import app.util2.StringFormatter
import util.formatAsHtml
import app.util2.observeOnComputation
import app.util2.observeOnDefault
import app.util2.subscribeOnIo

/**
 * A fast switcher for topics, magazines and profiles, shown in a bottom sheet dialog.
 *
 * The content is a [RecyclerView] whose adapter holds [FeedItemView] headers, [ActionRowItem]s
 * and [SectionRowItem]s. The content guide sits in a [ViewFlipper], onto which further views
 * (such as the source picker) are pushed and popped with animated transitions.
 */
class FastSectionSwitcher(
    private val activity: FlipboardActivity,
    section: Section,
    parentSection: Section? = null,
    subsections: List<ValidSectionLink>? = null,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null,
    private val navFrom: String = "fast_section_switcher"
) {
    /**
     * The [ViewFlipper] used as the base of our internal "view stack", to
     * allow for animated swapping of content.
     */
    private val flipper: ViewFlipper
    /**
     * With a non-null parent, LayoutInflater.inflate attaches the layout to the flipper and
     * returns the parent, so this refers to the flipper itself. The findViewById calls below then
     * search the inflated children.
     */
    private val contentGuideView: View
    /**
     * Receives the title, byline, description and options button. Each branch of init fills it,
     * some of them asynchronously.
     */
    private val headerView: SectionContentGuideHeaderView
    private val recyclerView: RecyclerView
    /**
     * Hosts the flipper once show() runs. Row clicks and option actions close it through
     * dismiss().
     */
    private val dialog: SwipeDismissBottomSheetDialog
    /**
     * One adapter is shared by every branch and by addSourceRows. Each setItems call replaces the
     * whole list, so the last emission to arrive decides what is shown.
     */
    private val adapter = SectionItemAdapter()
    /**
     * This property shadows the constructor parameter of the same name. Inside init, this.section
     * means the parent when one is passed, while a bare section or parentSection means the raw
     * argument.
     */
    private val section: Section = parentSection ?: section // For subsections on topics, show topic stream in contents guide

    init {
        flipper = ViewFlipper(activity)
        contentGuideView = LayoutInflater.from(activity).inflate(R.layout.section_content_guide, flipper)
        // The !! operators throw at construction if the layout lacks either id.
        headerView = contentGuideView.findViewById(R.id.section_content_guide_header)!!
        recyclerView = contentGuideView.findViewById(R.id.section_content_guide_content)!!
        recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter

        dialog = SwipeDismissBottomSheetDialog(activity)

        // Only topics pass their title through formatTopicHeader; every other kind shows the raw
        // title, which may be null.
        headerView.setTitle(if (this.section.isTopic) this.section.title?.formatTopicHeader() else this.section.title)

        // Editing is allowed only for a magazine that the lookup finds and whose author userid
        // equals the current user's uid. A null lookup result, or any section that is not a
        // magazine, yields false.
        val canEditMagazine = if (this.section.isMagazine) {
            val magazine = FlipboardManager.instance.currentUser.findMagazineByTargetOrFetch(this.section.meta.magazineTarget)
            magazine != null && FlipboardManager.instance.currentUser.uid == magazine.author.userid
        } else {
            false
        }

        headerView.bindSection(this.section) { dialog.dismiss() }

        // Dynamic feeds never show the options button. Otherwise any one condition is enough: for
        // example, a section with no options and no edit rights still shows the button when it is
        // absent from Favorites.
        headerView.setOptionsButtonVisibility(!this.section.meta.dynamicFeed && (this.section.hasOptions() || canEditMagazine || !Favorites.containsSection(this.section)))

        headerView.setOnOptionsClick { optionsButton ->
            val optionsMenu = OverflowMenu(activity, optionsButton)

            // A followed topic for a signed-in user, or a topic board, gets section actions. A
            // magazine gets the owner's edit entry instead. TocSectionActions are then appended in
            // every case, and each action dismisses the dialog.
            if ((!FlipboardManager.instance.currentUser.isAccountMissing && this.section.isTopic && this.section.isFollowing()) || this.section.isTopicBoard()) {
                optionsMenu.showSectionActions(activity, this.section, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher") { dialog.dismiss() }
            } else if (this.section.isMagazine) {
                optionsMenu.showEditSectionIfOwner(activity, this.section, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher") { dialog.dismiss() }
            }

            TocSectionActions.showActions(
                optionsMenu,
                activity,
                this.section,
                UsageEvent.MethodEventData.overflow_menu,
                "fast_section_switcher",
                true,
                false
            ) { dialog.dismiss() }
            optionsMenu.show()
        }

        // The account for the "flipboard" service supplies the byline for user boards and owned
        // magazines. It may be null, so a null image and a null name are passed on.
        val currentUserAccount = FlipboardManager.instance.currentUser.findAccountByService("flipboard")
        if (this.section.isUserBoard()) {
            headerView.setByline(
                SectionContentGuideHeaderView.Style.SMALL_INLINE,
                currentUserAccount?.profileImageUrl,
                StringFormatter.format(activity.getString(R.string.toc_magazine_byline), currentUserAccount?.name)
            )
            // The first result of the board info is treated as the cover TocSection. Its
            // description fills the header, and addSourceRows then replaces the adapter rows with
            // the source rows.
            FlipboardManager.instance.apiClient.getBoardInfo(this.section)
                .subscribeOnIo()
                .observeOnComputation()
                .doOnNext { items: BoardsResponse ->
                    val coverToc = items.results.firstOrNull() as TocSection?
                    headerView.setDescription(coverToc?.description)
                    // Source magazines
                    addSourceRows(this, items)
                }
                .subscribe(LoggingDisposableObserver())
        } else if (this.section.isTopicBoard()) {
            // Topic boards show no byline. Their description is built from the subtopics, and
            // their rows come from the content guide below.
            headerView.setProfileByline(SectionContentGuideHeaderView.Style.HIDDEN)
            FlipboardManager.instance.apiClient.getBoardInfo(this.section)
                .subscribeOnIo()
                .observeOnComputation()
                .doOnNext { items: BoardsResponse ->
                    val mySavedCover = items.results.first() as TocSection
                    // Up to three subtopic titles are used. For example, subsections [A, B, C, D]
                    // become [A, B, C] and pick the three-topic format.
                    val subtopicsList = mySavedCover.subsections.take(3)
                    // With two subtopics the two-topic format is used. With one or none, the
                    // format receives the section's own title instead of a subtopic title.
                    val subtopicsString = when (subtopicsList.size) {
                        3 -> StringFormatter.format(activity.resources.getString(R.string.stories_about_3_topics_and_more_html_format), subtopicsList[0].title, subtopicsList[1].title, subtopicsList[2].title)
                        2 -> StringFormatter.format(activity.resources.getString(R.string.stories_about_2_topics_and_more_html_format), subtopicsList[0].title, subtopicsList[1].title)
                        else -> StringFormatter.format(activity.resources.getString(R.string.stories_about_1_topic_and_more_html_format), this.section.title)
                    }
                    // The HTML format string is parsed and then turned back into a String with
                    // toString, so the header receives plain text.
                    headerView.setDescription(subtopicsString.formatAsHtml().toString())
                }
                .subscribe(LoggingDisposableObserver())
            // Each content-guide group adds a header row followed by its section rows. The list is
            // built on the default scheduler and handed to the adapter as one block.
            FlipboardManager.instance.apiClient.flapNetwork.getContentGuide(this.section.remoteId)
                .subscribeOnIo()
                .observeOnDefault()
                .map { response ->
                    val items: MutableList<SidebarListItem> = mutableListOf()
                    for (group in response.groups) {
                        // FeedItemView is placed before the group's rows, so an empty group still
                        // produces a header.
                        items.add(FeedItemView(group.title))
                        items.addAll(group.sections.map { item ->
                            val isProfile = item.feedType == "profile"
                            // Profile feeds get a circular avatar placeholder. All other feed
                            // types get a square gray box.
                            SectionRowItem(
                                item.title,
                                item.description,
                                item.service,
                                item.image,
                                leftImagePlaceholderResId = if (isProfile) R.drawable.avatar_default else R.drawable.light_gray_box,
                                isLeftImageCircular = isProfile,
                                onItemClick = {
                                    val remoteID = item.remoteid
                                    if (remoteID != null) {
                                        // A row without a remoteid does nothing when clicked.
                                        // Otherwise a link is built from the item's fields and
                                        // opened with the fixed nav source.
                                        val builder = SectionLinkHandler.fromSectionInfo(
                                            remoteID, item.feedType, item.title, item.service,
                                            item.image?.smallURL
                                        )
                                        builder.openLink(activity, "fast_section_switcher")
                                    }
                                }
                            )
                        })
                    }

                    items
                }
                .observeOnComputation()
                .doOnNext { items ->
                    adapter.setItems(items)
                    adapter.notifyItemsChanged()
                }
                .subscribe(LoggingDisposableObserver())
        } else if (this.section.isMagazine) {
            // Owners see their own account's byline. Anyone else sees the author name with the
            // image from the magazine's profile link.
            if (this.section.isOwnedBy(FlipboardManager.instance.currentUser)) {
                headerView.setByline(
                    SectionContentGuideHeaderView.Style.SMALL_INLINE,
                    currentUserAccount?.profileImageUrl,
                    StringFormatter.format(activity.getString(R.string.toc_magazine_byline), currentUserAccount?.name)
                )
            } else {
                val profileSectionLink = this.section.meta.profileSectionLink
                headerView.setProfileByline(
                    SectionContentGuideHeaderView.Style.SMALL_INLINE,
                    profileSectionLink?.image,
                    StringFormatter.format(activity.getString(R.string.toc_magazine_byline), this.section.authorName)
                )
            }
            // This plain description is used whenever no follower count is available.
            val description = this.section.sectionInfo.description
            val socialActivityId = this.section.rootItem?.socialActivityId

            // Only a magazine whose root item has a social activity id fetches commentary to
            // prefix the follower count. Without one, the description is set straight away.
            if (socialActivityId != null) {
                FlipboardManager.instance.fetchCommentary(listOf(socialActivityId)) { result ->
                    val followerCountText = result.profileMetrics
                        ?.firstOrNull { it.type == "follower" }
                        ?.let { metric ->
                            AttributionTextFormatter.formatFollowerCount(activity, metric)
                        }
                    // For example, follower text F and description D give F + separator + D. A
                    // blank description gives F alone, and no follower metric gives D unchanged.
                    val descriptionText = when {
                        followerCountText == null -> description
                        !description.isNullOrBlank() -> {
                            "$followerCountText${activity.getString(R.string.attribution_inline_activity_separator)}$description"
                        }

                        else -> followerCountText
                    }
                    // post queues the update on the header view's message queue, which runs on the
                    // view's UI thread.
                    headerView.post {
                        headerView.setDescription(descriptionText)
                    }
                }
            } else {
                headerView.setDescription(description)
            }

            // The contributor rows are built first. Then flatMap appends the sidebar groups to
            // them each time observeSidebarGroups emits.
            FlipboardManager.instance.apiClient.flapNetwork.magazineContributors(this.section.remoteId)
                .subscribeOnIo()
                .observeOnDefault()
                .map { response ->
                    val items = mutableListOf<SidebarListItem>()
                    val isMagazineOwner = this.section.isOwnedBy(FlipboardManager.instance.currentUser)
                    // The Contributors header appears only when there is at least one contributor.
                    // Owners also get an Edit action that opens the contributors screen.
                    if (response.contributors.isNotEmpty()) {
                        items.add(
                            if (isMagazineOwner) FeedItemView(activity.getString(R.string.contributors_header), activity.getString(R.string.edit_button), onActionButtonClick = {
                                IntentFactory.openContributors(activity, this.section.remoteId, "fast_section_switcher")
                            })
                            else FeedItemView(activity.getString(R.string.contributors_header))
                        )
                    }

                    // The add-contributors row is shown to the owner. It is also shown when the
                    // magazine target belongs to the current user and the magazine allows
                    // contributors to invite others.
                    if (isMagazineOwner || this.section.meta.magazineTarget.let { magazineTarget ->
                            magazineTarget != null &&
                                FlipboardManager.instance.currentUser.isMagazineTarget(magazineTarget) &&
                                this.section.meta.magazineContributorsCanInviteOthers
                        }) {
                        items.add(
                            ActionRowItem(activity.getString(R.string.add_contributors_title), activity.getString(R.string.add_contributors_row_description), R.drawable.ic_add_source, onItemClick = {
                                shareSectionInvitation(activity, this.section, null, "fast_section_switcher")
                            })
                        )
                    }

                    items.addAll(response.contributors.map { commentary ->
                        val subtitle = commentary.authorDescription ?: commentary.authorUsername
                        val imageUrl = AttributionTextFormatter.authorImageAttribution(commentary.authorImage, commentary.service)
                        val image = Image(imageUrl, null)
                        SectionRowItem(
                            commentary.authorDisplayName,
                            subtitle,
                            image = image,
                            leftImagePlaceholderResId = R.drawable.avatar_default,
                            isLeftImageCircular = true,
                            onItemClick = {
                                val sectionLink = if (commentary.type == "owner") {
                                    this.section.meta.profileSectionLink
                                } else commentary.sectionLinks.firstOrNull()
                                if (sectionLink != null) {
                                    SectionLinkHandler.fromSectionLink(sectionLink)
                                        .openLink(activity, "fast_section_switcher")
                                }
                            }
                        )
                    })
                    items
                }
                .flatMap { contributorItems ->
                    this.section.observeSidebarGroups()
                        .observeOnDefault()
                        .map { sidebarList ->
                            val combinedItems = contributorItems.toMutableList()
                            addSidebarItems(combinedItems, sidebarList)
                            combinedItems
                        }
                }
                .observeOnComputation()
                .doOnNext { items ->
                    adapter.setItems(items)
                    adapter.notifyItemsChanged()
                }
                .subscribe(LoggingDisposableObserver())
        } else if (this.section.isTopic) {
            // Topics hide the byline. The description becomes the formatted follower count, or an
            // empty string when the metric has no value.
            headerView.setProfileByline(SectionContentGuideHeaderView.Style.HIDDEN)
            this.section.observeMetric("follower")
                .map {
                    val followerCount = it.value
                    val followerCountText = followerCount?.let {
                        AttributionTextFormatter.formatFollowerCount(activity, it)
                    }
                    followerCountText ?: ""
                }
                .observeOnComputation()
                .doOnNext { followersCountString ->
                    headerView.setDescription(followersCountString)
                }
                .subscribe(LoggingDisposableObserver())

            // Add subsection links to sidebar when viewed from a parent section
            if (parentSection != null && subsections != null) {
                // Subsection rows appear only when both a parent section and subsections were
                // passed. Clicking one hands it to the callback and then closes the dialog.
                val sidebarItems = subsections.map { sub ->
                    SectionRowItem(
                        sub.title,
                        null,
                        sub.service,
                        imageUrl = sub.imageUrl,
                        leftImagePlaceholderResId = R.drawable.light_gray_box,
                        isLeftImageCircular = false,
                        onItemClick = {
                            onSubsectionSelected?.invoke(sub)
                            dialog.dismiss()
                        }
                    )
                }
                // These items are set synchronously, with no Rx chain, so the rows are present
                // before show().
                adapter.setItems(sidebarItems)
                adapter.notifyItemsChanged()
            }
        } else if (this.section.isProfile) {
            val profileSectionLink = this.section.meta.profileSectionLink
            // Profiles use the large top style with the profile link's image and no byline text.
            headerView.setProfileByline(SectionContentGuideHeaderView.Style.LARGE_TOP, profileSectionLink?.image)

            this.section.observeMetric("follower")
                .map {
                    val followerCount = it.value
                    val followerCountText = followerCount?.let {
                        AttributionTextFormatter.formatFollowerCount(activity, it)
                    }
                    val profileDescription = profileSectionLink?.description ?: ""
                    // This uses the same rule as for magazines: with follower text F and profile
                    // description P, the result is F + separator + P. A blank P gives F, and a
                    // missing count gives P.
                    val description = when {
                        followerCountText == null -> profileDescription
                        profileDescription.isNotBlank() -> {
                            "$followerCountText${activity.getString(R.string.attribution_inline_activity_separator)}$profileDescription"
                        }
                        else -> followerCountText
                    }
                    description
                }
                .observeOnComputation()
                .doOnNext { description ->
                    headerView.setDescription(description)
                }
                .subscribe(LoggingDisposableObserver())

            // The profile's rows come only from its sidebar groups. The list is rebuilt on every
            // emission.
            this.section.observeSidebarGroups()
                .observeOnDefault()
                .map { sidebarList ->
                    val sidebarItems = mutableListOf<SidebarListItem>()
                    addSidebarItems(sidebarItems, sidebarList)
                    sidebarItems
                }
                .observeOnComputation()
                .doOnNext { items ->
                    adapter.setItems(items)
                    adapter.notifyItemsChanged()
                }
                .subscribe(LoggingDisposableObserver())
        } else {
            // The fallback shows a byline only when a profile link exists, and uses that link's
            // title as the name.
            val profileSectionLink = this.section.meta.profileSectionLink
            if (profileSectionLink != null) {
                headerView.setProfileByline(
                    SectionContentGuideHeaderView.Style.SMALL_INLINE,
                    profileSectionLink.image,
                    StringFormatter.format(activity.getString(R.string.toc_magazine_byline), profileSectionLink.title)
                )
            } else {
                headerView.setProfileByline(SectionContentGuideHeaderView.Style.HIDDEN)
            }
            headerView.setDescription(this.section.sectionInfo.description)

            this.section.observeSidebarGroups()
                .observeOnDefault()
                .map { sidebarList ->
                    val sidebarItems = mutableListOf<SidebarListItem>()
                    addSidebarItems(sidebarItems, sidebarList)
                    sidebarItems
                }
                .observeOnComputation()
                .doOnNext { items ->
                    adapter.setItems(items)
                    adapter.notifyItemsChanged()
                }
                .subscribe(LoggingDisposableObserver())
        }
    }

    /**
     * Converts a list of [SidebarGroup]s (available from [Section.observeSidebarGroups]) to our sidebar item types,
     * and adds those to [list].
     */
    private fun addSidebarItems(list: MutableList<SidebarListItem>, sidebarList: List<SidebarGroup>) {
        // Items without a remoteid are dropped. A group left with no items is skipped entirely, so
        // it never produces a lone header.
        for (group in sidebarList) {
            val items = group.items.filter { it?.remoteid != null }
            if (items.isEmpty()) {
                continue
            }

            // On a magazine owned by someone else, the group whose usageType is "magazines" gets
            // its title wrapped in the "magazines by" format. All other groups keep their title as
            // is.
            val groupTitle =
                if (section.isMagazine && !section.isOwnedBy(FlipboardManager.instance.currentUser) && group.usageType == "magazines") {
                    StringFormatter.format(activity.getString(R.string.magazines_by_format), group.title)
                } else group.title

            list.add(FeedItemView(category = groupTitle))

            list.addAll(items
                .map { item ->
                    SectionRowItem(
                        item.title,
                        item.description,
                        image = item.image,
                        leftImagePlaceholderResId = R.drawable.light_gray_box,
                        onItemClick = {
                            val remoteId = item.remoteid
                            if (remoteId != null) {
                                val builder = SectionLinkHandler.fromSectionInfo(
                                    remoteId, item.feedType, item.title, item.service,
                                    item.image?.smallURL
                                )
                                builder.openLink(activity, "fast_section_switcher")
                            }
                        }
                    )
                })
        }
    }

    private fun popToRoot() {
        // The reverse slide animations are set before displayedChild changes, so the transition
        // back to the root uses them.
        flipper.setInAnimation(activity, R.anim.slide_in_from_start)
        flipper.setOutAnimation(activity, R.anim.slide_out_to_end)
        // Child 0 is the content guide, because it was inflated into the flipper first. The loop
        // then removes every pushed view from the top down.
        flipper.displayedChild = 0

        while (flipper.childCount > 1) {
            flipper.removeViewAt(flipper.childCount - 1)
        }
    }

    /**
     * Pushes a new view onto the view stack.
     *
     * @param expandBottomSheet true to expand the bottom sheet, used in flows like adding sources
     * where they require more screen space.
     */
    internal fun pushView(view: View, expandBottomSheet: Boolean = false) {
        // The new view is appended at the end, and displayedChild is advanced by one. This reaches
        // the new view only while the displayed child is the top of the stack, as it is for the
        // source picker at index 1 and the search view at index 2.
        flipper.addView(view)
        flipper.setInAnimation(activity, R.anim.slide_in_from_end)
        flipper.setOutAnimation(activity, R.anim.slide_out_to_start)
        flipper.displayedChild = flipper.displayedChild + 1

        if (expandBottomSheet) {
            // Only callers that pass true expand the sheet; otherwise the sheet keeps its current
            // state.
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    fun show() {
        // The flipper becomes the dialog content here, not in the constructor, so rows loaded
        // earlier are already in place when the dialog opens.
        dialog.setContentView(flipper)
        dialog.setSwipeDismissable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()

        // Each call to show() submits a tap_fast_section_switcher usage event for the resolved
        // section.
        UsageEventFactory.create(
            UsageEvent.EventCategory.section,
            UsageEvent.EventAction.tap_fast_section_switcher,
            section
        ).submit()
    }

    companion object {

        /** Adds the "Sources" rows to the provided switcher. */
        private fun addSourceRows(switcher: FastSectionSwitcher, coverItems: BoardsResponse) {
            // When there is no cover TocSection, the list stays empty and the adapter is cleared
            // below.
            val coverToc = coverItems.results.firstOrNull() as TocSection?
            val list = mutableListOf<SidebarListItem>()
            if (coverToc != null) {
                // "Add sources" row
                val subsections = coverToc.subsections
                // The add-sources row opens a SourcePicker pushed onto the view stack, which
                // expands the sheet.
                list.add(ActionRowItem(
                    switcher.activity.getString(R.string.add_sources_row_title),
                    switcher.activity.getString(R.string.add_sources_row_description),
                    R.drawable.ic_add_source,
                    {
                        val sourcePicker = SourcePicker(
                            switcher.activity,
                            { sourceItems ->
                                switcher.popToRoot()
                                // Only the first selected source is added. The view stack returns
                                // to the root first, and the rows are rebuilt from the edit
                                // response.
                                editSection(switcher.activity, true, sourceItems.first().remoteId, switcher.section, coverToc.version, switcher.navFrom) {
                                    addSourceRows(switcher, it)
                                }
                            },
                            { section -> subsections.any { it.remoteid == section.remoteId } },
                            { sourcePicker ->
                                val searchView = SearchView2(switcher.activity, null, true) {
                                    // A source chosen from search follows the same path as one
                                    // chosen in the picker: pop to the root, add it, and rebuild
                                    // the rows from the response.
                                    switcher.popToRoot()
                                    editSection(switcher.activity, true, it.remoteId, switcher.section, coverToc.version, switcher.navFrom) { saveResponse ->
                                        addSourceRows(switcher, saveResponse)
                                    }
                                }
                                // The search view is pushed on top of the picker without changing
                                // the sheet's state.
                                switcher.pushView(searchView.getRootView(), false)
                            }
                        )

                        switcher.pushView(sourcePicker.view, true)
                    }
                ))

                // Source magazines
                if (subsections.isNotEmpty()) {
                    list.add(FeedItemView(switcher.activity.getString(R.string.source_magazines_title)))

                    list.addAll(subsections.map { topicInfo ->
                        val isProfile = topicInfo.feedType == "profile"
                        // The user's own copy of the section is preferred. Otherwise a minimal
                        // Section is built from the topic info so the row still has a title and a
                        // link.
                        val sourceMagazine = FlipboardManager.instance.currentUser.getSectionById(topicInfo.remoteid)
                            ?: Section(topicInfo.remoteid, topicInfo.feedType, topicInfo.title, topicInfo.service, null, false)

                        // The image falls back in turn from the cover image to the section info
                        // image to the cover item's available image.
                        SectionRowItem(
                            topicInfo.title,
                            sourceMagazine.authorName,
                            image = sourceMagazine.coverImage ?: sourceMagazine.sectionInfo.image ?: sourceMagazine.coverItem?.availableImage,
                            leftImagePlaceholderResId = if (isProfile) R.drawable.avatar_default else R.drawable.light_gray_box,
                            isLeftImageCircular = isProfile,
                            onItemClick = {
                                val builder = SectionLinkHandler.fromSection(sourceMagazine)
                                builder.openLink(switcher.activity, "fast_section_switcher")
                            },
                            rightButtonDrawable = R.drawable.dismiss,
                            rightButtonFillAttr = R.attr.buttonReducedContrast,
                            onRightButtonClick = {
                                editSection(switcher.activity, false, topicInfo.remoteid, switcher.section, coverToc.version, switcher.navFrom) {
                                    addSourceRows(switcher, it)
                                }
                            }
                        )
                    })
                }
            }
            // Every call replaces all adapter items, so the source rows take the place of whatever
            // was shown before.
            switcher.adapter.setItems(list)
            switcher.adapter.notifyItemsChanged()
        }

        /**
         * A non-cancelable progress dialog is shown first. doFinally dismisses it whether the edit
         * succeeds or fails.
         */
        private fun editSection(activity: FlipboardActivity,
                                add: Boolean,
                                sourceID: String,
                                section: Section,
                                coverTocVersion: Int,
                                navFrom: String,
                                listener: (response: BoardsResponse) -> Unit) {
            activity.createProgressBuilder()
                .setMessage(R.string.editing_magazine_progress_text)
                .setCancelable(false)
                .show()

            // The add flag picks between the add and remove endpoints. Both send the cover's
            // version, and each success rebuilds the rows through the listener, so the next edit
            // uses the version from the new response.
            val response = if (add) {
                FlipboardManager.instance.apiClient.flapNetwork
                    .updateBoardAddSection(section.boardId, sourceID, coverTocVersion)
            } else {
                FlipboardManager.instance.apiClient.flapNetwork
                    .updateBoardRemoveSection(section.boardId, sourceID, coverTocVersion)
            }

            response
                .subscribeOnIo()
                .observeOnComputation()
                .doOnNext { editBoardResponse ->
                    listener(editBoardResponse)

                    // A success records the edit with a final argument of 1, and a failure records
                    // it with 0. Both use the same data type, method and navFrom values.
                    recordMagazineEdit(
                        section,
                        UsageEvent.EventDataType.edit_sources,
                        UsageEvent.MethodEventData.overflow_menu,
                        navFrom,
                        1
                    )

                    // The done toast is shown after the listener and the usage record have run.
                    AppLogger.showToast(activity, R.string.done_button)
                }
                .doOnError {
                    recordMagazineEdit(section, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, navFrom, 0)
                    // An error skips the listener, so the rows keep their previous contents.
                    AppLogger.showToast(activity, R.string.edit_magazine_error_message)
                }
                .doFinally { activity.dismissProgressDialog() }
                .subscribe(LoggingDisposableObserver())
        }

    }

}
