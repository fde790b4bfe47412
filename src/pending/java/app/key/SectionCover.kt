/*
 * Renders a section's cover page as a feed item view, with a background image, title, subtitle,
 * author line, contributor face pile, privacy icon, core actions bar and buttons for follow,
 * create-flip, overflow menu, bell subscribe, invite and accept-invite. setItem, or bindInvite for
 * a pending invite, stores the bound Section and FeedItem in fields that the click handlers and
 * later callbacks read. onAttachedToWindow uses those fields to listen for contributor updates and
 * commentary changes, so binding has to happen before the view is attached for either listener to
 * start. Subscribe state flows from a MagazineRepository coroutine into the bell icon and the
 * section's meta, and clicks are routed to SocialActionRouter, the share link client or new
 * activities.
 */
package app.key

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import app.boards.findTocSectionByRemoteId
import app.boards.showSectionMenu
import com.flipboard.flip.FlipActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import app.entrypoint.EntryPointHelper
import app.util2.getColorCompat
import extensions.getScreenWidth
import extensions.getThemeBoolean
import extensions.nullIfEmpty
import extensions.setTextOrGone
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.MetricBar
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.gui.section.AdOverrideSettings
import flipboard.gui.section.AttributionTextFormatter
import flipboard.gui.section.CoreActionType
import flipboard.gui.section.CoreActionsBar
import flipboard.gui.section.LikeAction
import flipboard.gui.section.SectionItemArgs
import flipboard.gui.section.SectionLinkHandler
import flipboard.gui.section.SectionNavArgs
import flipboard.gui.section.SocialActionRouter
import flipboard.gui.section.TopicActionInfo
import flipboard.gui.section.acceptInvite
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.showInvalidInviteDialog
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.Invite
import flipboard.model.Metric
import flipboard.model.TocSection
import flipboard.model.invalidInvite
import flipboard.service.FeatureFlags
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageManager
import flipboard.util.SocialHelper
import invites.InviteManager
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import messages.AppLogger
import navigation.findActivity
import navigation.showContributors
import app.rx.LoggingDisposableObserver
import rx.Optional
import app.rx.bindView
import schedulers.UiSchedulers
import settings.FeatureFlagsSettingsFragment
import subscriptions.MagazineRepository
import usage.sectionUsageEvent

/**
 * Built in code rather than from XML: the layout is inflated into this ConstraintLayout in init,
 * and FeedItemView lets feed code bind a section and item to it.
 */
class SectionCover(context: Context) : ConstraintLayout(context), FeedItemView {

    /**
     * Entry point resolved through EntryPointHelper.fromApplication to get a MagazineRepository,
     * both when listening for subscribe state and when the bell is clicked.
     */
    interface SubscribeProvider {
        fun magazineRepository(): MagazineRepository
    }
    companion object {
        /**
         * Caps the face pile: with 8 contributors, only the first 5 faces are added before the
         * loop breaks.
         */
        private const val MAX_AVATARS = 5
    }

    /**
     * Each of these getters calls findViewById on every access, with no caching, so they only work
     * once init has inflated the layout.
     */
    private val backgroundImageView get() = findViewById<FLMediaView>(R.id.section_cover_background_image)
    private val titleTextView get() = findViewById<TextView>(R.id.section_cover_title)
    private val subtitleTextView get() = findViewById<TextView>(R.id.section_cover_subtitle)
    private val authorTextView get() = findViewById<TextView>(R.id.section_cover_author)
    private val contributorAvatars get() = findViewById<OverlappingFacePileView>(R.id.section_cover_contributor_avatars)
    private val inviteButton get() = findViewById<View>(R.id.section_cover_invite_contributors)
    private val actionButtonOverflow get() = findViewById<View>(R.id.section_cover_overflow)
    private val actionButtonCreateFlip get() = findViewById<View>(R.id.section_cover_action_create_flip)
    private val actionButtonFollow get() = findViewById<FollowButton>(R.id.section_cover_action_follow)
    private val actionButtonSubscribe get() = findViewById<ImageView>(R.id.section_cover_action_subscribe)
    private val coreActionsBar get() = findViewById<CoreActionsBar>(R.id.section_cover_core_actions)
    private val infoTextView get() = findViewById<TextView>(R.id.section_cover_info)
    private val metricBar get() = findViewById<MetricBar>(R.id.section_cover_metric_bar)
    private val backButton get() = findViewById<View>(R.id.section_cover_back)
    private val privacyIcon get() = findViewById<View>(R.id.section_cover_privacy_icon)
    private val acceptInviteButton get() = findViewById<View>(R.id.section_cover_action_accept_invite)

    /**
     * Set by setItem or bindInvite and read by the click handlers, the subscribe listener and
     * onAttachedToWindow.
     */
    private var currentSection: Section? = null
    private var currentItem: FeedItem? = null
    /**
     * Written only by updateContributors, and read by openSectionDetails to choose between the
     * contributors list and a single profile.
     */
    private var contributorCount = 0
    /**
     * Holds the running subscribe-state collector so that a later bind can cancel it before
     * starting another one.
     */
    private var subscribeStatusJob: Job? = null

    init {

        // Must run before the lines below, because they reach child views through the findViewById
        // getters.
        View.inflate(getContext(), R.layout.section_cover, this)
        inviteButton.setOnClickListener { onInviteButtonClick() }
        // White unselected metric text and an always-dark actions bar suit the image background
        // behind them.
        metricBar.setUnselectedTextColor(getContext().getColorCompat(R.color.white))
        backButton.setOnClickListener { onBackButtonClick() }
        coreActionsBar.setBackgroundAlwaysDark(true)
        contributorAvatars.setAvatarSize(resources.getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size))
    }


    private fun onInviteButtonClick() {
        shareSection()
    }

    private fun onBackButtonClick() {
        findActivity().goBack()
    }

    /**
     * wasSubscribed is the state before the click: true means the user unsubscribed, which picks
     * the unsubscribe message. On failure the bell is put back to that old value, undoing the
     * optimistic toggle made in onBellClick.
     */
    private fun showSubscribeResult(success: Boolean, wasSubscribed: Boolean) {
        if (success) {
            val dialogMessageResId =
                if (wasSubscribed) R.string.magazine_unsubscribe_success else R.string.magazine_subscribe_success
            AlertDialogBuilder(context)
                .setMessage(resources.getString(dialogMessageResId))
                .setPositiveButton(resources.getString(R.string.ok_button), null)
                .show()
        } else {
            setBellEnabled(wasSubscribed)
            AppLogger.showError(findActivity(), R.string.something_wrong_error_message)
        }
    }

    /**
     * Loads the repository, then collects subscribedIds on the main dispatcher. Each emitted id
     * list becomes true when it contains the current section's remoteId, and the bell is updated
     * to match. currentSection is read at each emission, so the result follows whichever section
     * is bound at that time.
     */
    private fun initializeSubscribeStatusListener() {
        val subscribeRepository = EntryPointHelper.fromApplication(
            findActivity().applicationContext,
            SubscribeProvider::class.java
        ).magazineRepository()
        // Cancelling first stops a rebinding from leaving two collectors writing to the same bell.
        subscribeStatusJob?.cancel()
        subscribeStatusJob = findActivity().lifecycleScope.launch {
            subscribeRepository.load()
            withContext(Dispatchers.Main) {
                subscribeRepository.subscribedIds
                    .map { list -> list.any { it == currentSection?.remoteId } }
                    .collectLatest { setBellEnabled(it) }
            }
        }
    }

    /**
     * Needs a bound section with a title and a "flipboard" account, otherwise it shows a generic
     * share error and stops.
     */
    private fun shareSection() {
        val section = currentSection
        val activity = context as FlipboardActivity
        val account =
            FlipboardManager.getInstance().user.findAccount("flipboard")
        val sectionTitle = section?.title
        if (section == null || account == null || sectionTitle == null) {
            AppLogger.showError(activity, R.string.share_error_generic)
            return
        }
        // Looks up the matching TOC section so its root topic id, or null when nothing matches,
        // can go into the share link. The link client emits a pair whose first and second values
        // are handed to the share sheet.
        val observable = findTocSectionByRemoteId(section.remoteId)
            .flatMap { matchedMagazine: Optional<TocSection> ->
                val tocSection = matchedMagazine.value
                FlipboardManager.getInstance().shareLinkClient.createShareLink(
                    activity,
                    section.remoteId,
                    section.title,
                    section.sectionType,
                    true,
                    tocSection?.rootTopic?.remoteid
                )
            }
            .doOnNext { shareData: Pair<String, String> ->
                SocialHelper.showShareOptions(
                    activity,
                    account.name,
                    sectionTitle,
                    shareData.first,
                    shareData.second,
                    section.remoteId,
                    section.shareImageUrl,
                    "magazine_cover"
                )
            }
        // bindView ties the subscription to this view.
        observable.bindView(this).subscribe(LoggingDisposableObserver())
    }

    /**
     * Relies on contributorCount from updateContributors: 0 or 1 falls to the profile-link branch,
     * so before any contributor update the author link is tried.
     */
    private fun openSectionDetails(section: Section) {
        // With a single contributor, link to their profile instead.
        if (contributorCount > 1) {
            val contributors = section.contributors
            // The contributors list opens only when the section actually has contributors; with an
            // empty list nothing happens.
            if (contributors != null && contributors.nullIfEmpty() != null) {
                showContributors(
                    context,
                    section.remoteId,
                    "magazine_cover"
                )
            }
        } else {
            // Without a profile section link, the click does nothing.
            val profileLink = section.meta.profileSectionLink
            if (profileLink != null) {
                val linkHandler = SectionLinkHandler.create(profileLink)
                linkHandler.open(
                    context,
                    "magazine_cover"
                )
            }
        }
    }

    /**
     * Fallback order is the given image, then the first section item that has an image (search
     * bounded by the 10 passed in), then the default magazine image URL from feature flags.
     */
    private fun loadCoverImage(imageView: FLMediaView, image: Image?, section: Section) {
        val ctx: Context = imageView.getContext()
        var imageRequest: ImageManager.Request
        imageRequest = if (image != null) {
            ImageManager.with(ctx).load(image)
        }
        else {
            val item = AttributionTextFormatter.findItemWithImage(section.items, 10)
            if (item != null) {
                ImageManager.with(ctx).load(item.availableImage)
            }
            else {
                ImageManager.with(ctx)
                    .loadUrl(FeatureFlags.current().getDefaultMagazineImageURLString())
            }
        }
        imageRequest.into(imageView)
    }

    /**
     * With several contributors, tries name lists formatted with 3, then 2, then 1, measuring each
     * at its natural width. For example, with a 16px margin (32px total) on a 1080px screen, a
     * 1100px three-name line fails and a 900px two-name line stops the loop. If nothing fits, the
     * 1-name text stays. The view stays INVISIBLE during the trials so the intermediate texts
     * never show, and unlike GONE it keeps its space.
     */
    private fun updateContributors(contributors: List<SectionShareMapperItem>) {
        if (contributors.size > 1) {
            val borderMargin = resources.getDimensionPixelSize(R.dimen.container_margin) * 2
            authorTextView.visibility = INVISIBLE
            for (i in 3 downTo 1) {
                authorTextView.text = AttributionTextFormatter.formatAuthorNames(contributors.map { it.name }, i)
                authorTextView.measure(
                    MeasureSpec.makeMeasureSpec(
                        0,
                        MeasureSpec.UNSPECIFIED
                    ),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                )
                if (authorTextView.measuredWidth + borderMargin < getScreenWidth()) {
                    break  // If the author name(s) fits the view, we're done
                }
            }
            authorTextView.visibility = VISIBLE
        } else {
            // A single contributor, or none, needs no width fitting, and setTextOrGone handles an
            // empty result.
            authorTextView.setTextOrGone(
                AttributionTextFormatter.formatAuthorNames(contributors.map { it.name }, 1)
            )
        }
        var showInviteButton = false
        val section = currentSection
        // The invite button shows only for magazines, and only when the user is the author or is a
        // contributor to the magazine target in a magazine that lets contributors invite others.
        if (section != null && section.isMagazine()) {
            val authorItem = section.meta.magazineTarget
            val isInvitable = authorItem != null &&
                FlipboardManager.getInstance().user
                    .isContributorTo(authorItem) &&
                section.meta.magazineContributorsCanInviteOthers
            showInviteButton =
                section.isAuthor(FlipboardManager.getInstance().user) || isInvitable
        }
        inviteButton.visibility = if (showInviteButton) VISIBLE else GONE
        contributorCount = contributors.size
        contributorAvatars.visibility = VISIBLE
        // Avatar URLs use the smallest image size, and contributors without an image get a null
        // URL.
        val faces: MutableList<OverlappingFacePileView.Face> = ArrayList(contributorCount)
        for (c in contributors) {
            val authorImageUrl =
                if (c.image != null) c.image?.smallestUrl else null
            faces.add(OverlappingFacePileView.Face(c.name, authorImageUrl))
            if (faces.size >= MAX_AVATARS) {
                break
            }
        }
        contributorAvatars.setFacePileList(faces)
    }

    /**
     * The accept button shows only for a real invite. The invalid-invite marker shows a dialog and
     * clears the pending invite instead.
     */
    private fun updateInvite(remoteid: String?, invite: Invite?) {
        acceptInviteButton.visibility =
            if (invite != null && invite != invalidInvite) VISIBLE else GONE
        if (invite != null && remoteid != null) {
            if (invite == invalidInvite) {
                showInvalidInviteDialog(findActivity(), invite)
                InviteManager.getInstance().clearPendingInvite()
            }
            // The click listener is set only when a section is bound, and the acceptInvite
            // callback hides the button once it completes.
            currentSection?.let { section ->
                acceptInviteButton.setOnClickListener {
                    acceptInvite(
                        findActivity(), section, remoteid
                    ) { acceptInviteButton.visibility = GONE }
                }
            }
        }
    }

    /**
     * Shared by setItem and the commentary observer, so like, comment and share counts refresh
     * whenever the item's commentary changes.
     */
    private fun updateCoreActions(item: FeedItem) {
        val coreActionStates = coreActionsBar.getCoreActionStates()
        coreActionStates.like.setActive(item.isLiked)
        coreActionStates.like.setCount(item.commentary.likeCount())
        coreActionStates.comment.setCount(item.commentary.commentCount())
        coreActionStates.share.setCount(item.commentary.shareCount())
        item.commentary.profileMetrics?.let { updateMetrics(it) }
    }

    private fun updateMetrics(metrics: List<Metric>) {
        // Shows at most 4 metrics: 6 metrics give the first 4, and 2 give both.
        val numberOfMetric = min(4, metrics.size)
        metricBar.setMetrics(metrics.subList(0, numberOfMetric)) { false }
    }

    /**
     * Writes the flag into the section's meta as well as the icon, so onBellClick reads it as the
     * current state on the next click.
     */
    private fun setBellEnabled(enabled: Boolean) {
        val meta = currentSection?.meta
        meta?.magazineBellNotificationsEnabled = enabled
        val resourceId =
            if (enabled) R.drawable.ic_blnc_bell_filled else R.drawable.ic_blnc_bell
        actionButtonSubscribe.setImageResource(resourceId)
    }

    /**
     * Image fallback order is the main item's image, the item's cover image, the first section
     * item that has an image, then the default URL. Info text comes from whichever item supplied
     * the image, and the default URL case leaves the info text untouched.
     */
    private fun setBackgroundImageView(item: FeedItem) {
        val drawService = item.mainItem
        val coverImage = drawService?.availableImage
        val imageRequest: ImageManager.Request
        if (drawService != null && coverImage != null) {
            imageRequest = ImageManager.with(context)
                .load(coverImage)
            setInfoText(drawService)
        } else if (item.coverImage != null) {
            imageRequest = ImageManager.with(context)
                .load(item.coverImage)
            setInfoText(item)
        } else {
            val pickFrom = AttributionTextFormatter.findItemWithImage(
                currentSection?.items,
                10
            )
            if (pickFrom != null) {
                val i = pickFrom.availableImage
                imageRequest = ImageManager.with(context)
                    .load(i)
                setInfoText(pickFrom)
            } else {
                imageRequest = ImageManager.with(context).loadUrl(
                    FeatureFlags.current().getDefaultMagazineImageURLString()
                )
            }
        }
        imageRequest.into(backgroundImageView)
    }

    /**
     * A click listener is attached only when the item has a source URL, and the click opens that
     * URL in an external viewer.
     */
    private fun setInfoText(item: FeedItem) {
        val infoText = AttributionTextFormatter.getInfoText(item)
        infoTextView.setTextOrGone(infoText)
        val sourceUrl = item.sourceURL

        if (sourceUrl != null) {
            infoTextView.setOnClickListener { openUrl(sourceUrl) }
        }
    }

    override fun onScrollOffset(offset: Int) = false

    /**
     * Fills the cover from the invite's own fields instead of a feed item, and replaces null
     * strings with empty text. The overflow is set to INVISIBLE so it keeps its layout space,
     * while the other hidden parts collapse.
     */
    fun bindInvite(section: Section, invite: Invite) {
        currentSection = section
        loadCoverImage(backgroundImageView, invite.image, section)
        privacyIcon.visibility = VISIBLE
        titleTextView.text = invite.title ?: ""
        subtitleTextView.text = invite.description ?: ""
        authorTextView.text = invite.authorDisplayName ?: ""
        actionButtonFollow.visibility = GONE
        actionButtonOverflow.visibility = INVISIBLE
        contributorAvatars.visibility = GONE
        inviteButton.visibility = GONE
        metricBar.visibility = GONE
        infoTextView.visibility = GONE
        updateInvite(section.remoteId, invite)
    }

    /**
     * A null section leaves the view unchanged. When item is null the section's cover item is
     * used, and the click lambdas below capture that cur value.
     */
    override fun setItem(oldSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null) {
            return
        }
        currentSection = section
        val cur = item ?: section.coverItem
        currentItem = cur

        privacyIcon.visibility = if (section.isPublic()) GONE else VISIBLE
        if (cur != null) {
            setBackgroundImageView(cur)
            titleTextView.text = cur.title
            subtitleTextView.setTextOrGone(cur.description)
            val coreActionStates =
                coreActionsBar.getCoreActionStates()
            // Liking needs a likeable item and a signed-in user, and sharing also needs a public
            // section. Flipping needs only a shareable link.
            coreActionStates.like
                .setEnabled(cur.isLikeable && !FlipboardManager.getInstance().user.isAnonymous())
            coreActionStates.comment.setEnabled(cur.canReply)
            coreActionStates.share.setEnabled(cur.canShareLink && section.isPublic())
            coreActionStates.flip.setEnabled(cur.canShareLink)
            updateCoreActions(cur)
        }

        contributorAvatars.setOnClickListener { onContributorsClick(section) }
        authorTextView.setOnClickListener { onAuthorClick(section) }
        actionButtonOverflow.setOnClickListener {
            showSectionMenu(
                findActivity(),
                section,
                false,
                UsageEvent.MethodEventData.overflow_menu,
                "magazine_cover"
            )
        }
        // Visibility of create-flip and follow depends on the current user's rights on this
        // section.
        actionButtonCreateFlip.visibility =
            if (section.canCreateFlip(FlipboardManager.getInstance().user))
                VISIBLE else GONE
        actionButtonCreateFlip.setOnClickListener { onCreateFlipClick(section) }
        actionButtonFollow.visibility =
            if (section.canFollow(FlipboardManager.getInstance().user))
                VISIBLE else GONE
        actionButtonFollow.setInverted(
            actionButtonFollow.context.getThemeBoolean(R.attr.isDarkTheme, false)
        )
        actionButtonFollow.setSection(section)
        actionButtonFollow.setFeedId(section.remoteId)
        actionButtonFollow.setFrom("magazine_cover")
        // The bell appears only when the feature flag is on and the user can subscribe. Each such
        // bind restarts the status listener.
        if (FeatureFlagsSettingsFragment.isMagazineSubscribeEnabled() && section.canSubscribe(
                FlipboardManager.getInstance().user
            )
        ) {
            actionButtonSubscribe.setOnClickListener { onBellClick(section) }
            initializeSubscribeStatusListener()
            actionButtonSubscribe.setVisibility(VISIBLE)
        } else {
            actionButtonSubscribe.setVisibility(GONE)
        }
        // isCoreState separates the two states of an action. For FLIP, true flips the item and
        // false shows section actions. For LIKE, true likes and false unlikes. Comment, flip and
        // like need an item, but share works from the section alone.
        coreActionsBar.setOnCoreActionClick { actionType: CoreActionType, isCoreState: Boolean ->
            val navArgs = SectionNavArgs(
                findActivity(), section,
                "magazine_cover"
            )
            when (actionType) {
                CoreActionType.COMMENT -> if (cur != null) {
                    SocialActionRouter.handleComment(
                        navArgs,
                        SectionItemArgs.Item(cur, openComments = true)
                    )
                }
                CoreActionType.SHARE -> {
                    SocialActionRouter.handleShareInfo(
                        navArgs,
                        AdOverrideSettings.SectionShare(section)
                    )
                }
                CoreActionType.FLIP -> if (isCoreState) {
                    if (cur != null) {
                        SocialActionRouter.instance.flip(
                            navArgs, SectionItemArgs.Item(cur)
                        )
                    }
                } else {
                    SocialActionRouter.dispatchInfo(
                        navArgs,
                        TopicActionInfo.SectionActionInfo(section)
                    )
                }
                CoreActionType.LIKE -> if (cur != null) {
                    if (isCoreState) {
                        SocialActionRouter.instance.like(
                            navArgs,
                            SectionItemArgs.Item(cur)
                        )
                    } else {
                        SocialActionRouter.instance.unlike(
                            navArgs,
                            LikeAction.Request(cur, this@SectionCover)
                        )
                    }
                }
                else -> Unit
            }
        }
        // The invite is looked up by the item's section id. With a null item both arguments are
        // null, so only the visibility update runs and the button hides.
        updateInvite(item?.sectionID, InviteManager.getInstance().getInvite(item?.sectionID))
    }

    override fun getItem(): FeedItem? {
        return currentItem
    }

    override fun getView(): View {
        return this
    }

    override fun isDecorated(): Boolean {
        return false
    }

    private fun onContributorsClick(section: Section) {
        openSectionDetails(section)
    }

    private fun onAuthorClick(section: Section) {
        openSectionDetails(section)
    }

    /**
     * Logs a usage event before opening the flip composer for this section.
     */
    private fun onCreateFlipClick(section: Section) {
        sectionUsageEvent(
            section.usageInfo, "magazine_cover"
        ).submit()
        val navigateToDetail: Intent = FlipActivity.createIntent(
            context,
            section,
            "magazine_cover"
        )
        context.startActivity(navigateToDetail)
    }

    /**
     * Toggles the bell at once, using the meta value read before the toggle. The repository call
     * then runs in the activity's lifecycle scope, and its result goes to showSubscribeResult on
     * the main thread, which reverts the bell on failure.
     */
    private fun onBellClick(section: Section) {
        val oldValue = section.meta.magazineBellNotificationsEnabled
        setBellEnabled(!oldValue)
        findActivity().lifecycleScope.launch {
            val subscribeRepository = EntryPointHelper.fromApplication(
                findActivity().applicationContext,
                SubscribeProvider::class.java
            ).magazineRepository()
            val success = subscribeRepository.setSubscribed(!oldValue, listOf(section.remoteId))
            withContext(Dispatchers.Main) {
                showSubscribeResult(success, oldValue)
            }
        }
    }

    private fun openUrl(url: String) {
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(i)
    }

    /**
     * Listens only when both a section and an item are bound. Events are kept only when they are
     * ContributorsUpdated for the same section, mapped to contributor lists, and skipped when a
     * list equals the previous one. Changes are applied on the UI thread.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val cur = currentSection
        if (cur != null && currentItem != null) {
            bindView(
                Section.eventBus.events()
                    .filter { sectionEvent: Section.Event ->
                        sectionEvent is Section.Event.ContributorsUpdated &&
                            sectionEvent.section.isSameSection(cur)
                    },
                this
            )
                .map { event ->
                    AttributionTextFormatter.getContributors(event.section, currentItem)
                }
                .distinctUntilChanged()
                .observeOn(UiSchedulers.main())
                .doOnNext { contributors -> updateContributors(contributors) }
                .subscribe(LoggingDisposableObserver())
            // Called after subscribing, so the listener is already in place for the update this
            // fetch may post.
            cur.fetchContributors()
        }
        // Paired with removal in onDetachedFromWindow so the item does not keep notifying a
        // detached view.
        currentItem?.addObserver(commentaryObserver)
    }

    override fun onDetachedFromWindow() {
        currentItem?.removeObserver(commentaryObserver)
        super.onDetachedFromWindow()
    }


    /**
     * Refreshes the core actions bar counts and metrics whenever the observed item's commentary
     * changes.
     */
    private val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            updateCoreActions(item)
        }
    }
}
