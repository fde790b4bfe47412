/*
 * A square grid tile that renders a Section: its title, an optional TV logo, a type icon, a
 * loading spinner, and one of two bodies. The first body is a sign-in tile coloured from the
 * service config. The second is a cover image taken from a briefing URL or the first item, with an
 * attribution subtitle as the last fallback. Assigning section renders at once. On attach, the
 * tile subscribes to the section's event bus to toggle the spinner and re-render. On hover, it
 * lazily inflates an overlay listing up to three item titles, tinted from the first item's
 * dominant colour. onMeasure forces height to equal width.
 */
package app.drawer

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import ads.formatTopicHeader
import app.rx.LoggingDisposableObserver
import app.rx.LoggingDisposableSingleObserver
import app.rx.ListToObservableFunction
import app.rx.bindView
import app.util2.getColorCompat
import app.util2.getDrawableCompat
import app.util2.observeOnComputation
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.findView
import flipboard.gui.section.AttributionTextFormatter
import flipboard.boxer.BoxerApplication
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager

class TocGridTile(context: Context) : ConstraintLayout(context) {
    private val titleTextView by findView<TextView>(R.id.toc_grid_tile_title)
    val imageView by findView<FLMediaView>(R.id.toc_grid_tile_image)
    private val subtitleTextView by findView<TextView>(R.id.toc_grid_tile_subtitle)
    private val gradientOverlayView by findView<View>(R.id.toc_grid_tile_gradient_overlay)
    private val iconView by findView<ImageView>(R.id.toc_grid_tile_icon)
    private val spinnerView by findView<ProgressBar>(R.id.toc_grid_tile_spinner)
    private val typeIconView by findView<ImageView>(R.id.toc_grid_tile_type_icon)
    private val hoverViewsStub by findView<ViewStub>(R.id.toc_grid_tile_hover_views_stub)
    /**
     * Stays null until the first qualifying hover inflates the stub. The same instance is reused
     * after that.
     */
    private var hoverViews: HoverViews? = null

    var section: Section? = null
        set(newSection) {
            // Only a non-null section triggers rendering, so setting null leaves the previous
            // content on screen.
            field = newSection
            if (newSection != null) {
                renderSection(newSection)
                setLoading(newSection.isLoading)
            }
        }

    @DrawableRes
    var placeholderResId: Int = 0

    init {
        // The child views read by the findView properties come from this inflation.
        LayoutInflater.from(context).inflate(R.layout.toc_grid_tile, this)
    }

    /**
     * Ending a load does not restore typeIconView. Callers follow setLoading(false) with
     * renderSection, which decides its visibility again.
     */
    private fun setLoading(loading: Boolean) {
        spinnerView.visibility = if (loading) View.VISIBLE else View.GONE
        if (loading) {
            typeIconView.visibility = View.GONE
        }
    }

    private fun renderSection(section: Section) {
        // Runs on every render because the same tile can be re-rendered for another section or
        // after an update.
        imageView.reset()

        val serviceId = section.service
        var title: CharSequence? = section.title
        if (section.isTopic) {
            title = title?.formatTopicHeader()
        }
        titleTextView.text = title

        if (section.hasTvLogo()) {
            iconView.visibility = View.VISIBLE
            iconView.setImageDrawable(context.getDrawableCompat(R.drawable.ic_flipboard_tv_logo))
        } else {
            iconView.visibility = View.GONE
            iconView.setImageDrawable(null)
        }

        // Order matters: the video icon wins over the topic icon. The topic icon is tinted white,
        // and the video icon has its tint cleared.
        @DrawableRes val icon: Int? = when {
            section.meta.videoIcon -> {
                typeIconView.imageTintList = null
                R.drawable.ic_video_indicator
            }
            section.isTopic -> {
                typeIconView.imageTintList = ColorStateList.valueOf(typeIconView.context.getColorCompat(R.color.white))
                R.drawable.ic_personalize
            }
            else -> null
        }
        if (icon != null) {
            typeIconView.setImageResource(icon)
        }
        typeIconView.visibility = if (icon != null) View.VISIBLE else View.GONE

        val flipboardManager = FlipboardManager.instance
        // Sign-in branch: runs only when the service has a config entry and the user has not
        // hidden it. A colour such as "1DA1F2" is parsed as "#1DA1F2"; without one, the no-content
        // background is used.
        if (flipboardManager.hasConfigService(serviceId) && !flipboardManager.currentUser.isSectionHidden(serviceId)) {
            gradientOverlayView.visibility = View.VISIBLE
            val configService = flipboardManager.getConfigServiceOrDefault(section.service)
            val serviceColor = configService.tocServiceTileColor
            val backgroundColor = if (serviceColor != null) {
                Color.parseColor("#$serviceColor")
            } else {
                context.getColorCompat(R.color.no_content_tile_background)
            }
            setBackgroundColor(backgroundColor)
            val signInText = configService.tocSignInText()
            subtitleTextView.text = signInText ?: context.getString(R.string.toc_sign_in_button_description)
            subtitleTextView.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the overlay's space in the layout. The doOnNext handlers below make
            // it visible once an image is delivered.
            gradientOverlayView.visibility = View.INVISIBLE
            background = null
            subtitleTextView.text = null
            subtitleTextView.visibility = View.GONE

            val placeholder = context.getDrawableCompat(placeholderResId)
            val heroItem = section.items.firstOrNull()
            imageView.setDrawable(placeholder)
            val briefingSectionImageUrl = section.meta.briefingSectionImageUrl
            // Image precedence: the briefing URL when briefing is enabled, then the first item's
            // image, then that item's attribution text as the subtitle. A section with no items
            // shows only the placeholder.
            if (BoxerApplication.briefingPageEnabled && briefingSectionImageUrl != null) {
                ImageManager.createRequestBuilder(context)
                    .withUrl(briefingSectionImageUrl)
                    .placeholder(placeholder)
                    .intoMediaViewObservable(imageView)
                    .bindView(this)
                    .doOnNext { gradientOverlayView.visibility = View.VISIBLE }
                    .subscribe(LoggingDisposableObserver())
            } else if (heroItem != null) {
                val image = heroItem.getAvailableImage()
                if (image != null) {
                    ImageManager.createRequestBuilder(context)
                        .withImage(image)
                        .placeholder(placeholder)
                        .intoMediaViewObservable(imageView)
                        .bindView(this)
                        .doOnNext { gradientOverlayView.visibility = View.VISIBLE }
                        .subscribe(LoggingDisposableObserver())
                } else {
                    subtitleTextView.text = AttributionTextFormatter.format(heroItem)
                    subtitleTextView.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val section = section ?: return
        // Loading events show the spinner. Updated and Failed events hide it and re-render. Any
        // other event is ignored.
        section.eventBus.events()
            .observeOnComputation()
            .doOnNext { event ->
                if (event is Section.Event.Loading) {
                    setLoading(true)
                } else if (event is Section.Event.Updated || event is Section.Event.Failed) {
                    setLoading(false)
                    renderSection(section)
                }
            }
            .bindView(this)
            .subscribe(LoggingDisposableObserver())

        // An immediate render on attach picks up changes that happened while the tile was
        // detached.
        setLoading(false)
        renderSection(section)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Hides the overlay without animation, so a reattached tile starts without it.
        hoverViews?.hide()
    }

    override fun onHoverChanged(active: Boolean) {
        super.onHoverChanged(active)
        if (active) {
            val section = section
            // No overlay is shown over a tile that already displays a subtitle, whether from the
            // sign-in branch or the attribution fallback.
            if (section == null || subtitleTextView.visibility == View.VISIBLE) {
                return
            }

            val hoverViews = hoverViews ?: hoverViewsStub.inflate()
                .let { HoverViews(it) }
                .also { hoverViews = it }

            // Maps each item to an attribution title, drops blank ones, and keeps at most as many
            // as there are title views before collecting them into a list.
            Observable.just(section.items)
                .flatMap(ListToObservableFunction<FeedItem>())
                .map(TitleMapper)
                .filter(NotBlankFilter)
                .take(hoverViews.titleViews.size.toLong())
                .toList()
                .doOnSuccess { titles ->
                    if (subtitleTextView.visibility == View.VISIBLE) {
                        hoverViews.hide()
                    } else if (isHovered && section == this.section) {
                        val colors = section.items.firstOrNull()?.getAvailableImage()?.dominantColors
                        // Each channel of the first dominant colour is capped at 0x80, with alpha
                        // 0x96. For example, 0xFF4020 becomes argb(0x96, 0x80, 0x40, 0x20). With
                        // no image or no colours, translucent_black_60 is used.
                        val overlayColor = colors?.getOrNull(0)
                            ?.let { rgb ->
                                Color.argb(
                                    0x96,
                                    rgb.shr(16).and(0xff).coerceAtMost(0x80),
                                    rgb.shr(8).and(0xff).coerceAtMost(0x80),
                                    rgb.and(0xff).coerceAtMost(0x80)
                                )
                            }
                            ?: context.getColorCompat(R.color.translucent_black_60)
                        hoverViews.show(titles, overlayColor)
                    }
                }
                .subscribe(LoggingDisposableSingleObserver())
        } else {
            hoverViews?.fadeOut()
        }
    }

    /**
     * Enter and exit events set isHovered directly and consume the event. The View machinery then
     * calls onHoverChanged when the state changes.
     */
    override fun onHoverEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_HOVER_ENTER -> {
                isHovered = true
                return true
            }
            MotionEvent.ACTION_HOVER_EXIT -> {
                isHovered = false
                return true
            }
        }
        return super.onHoverEvent(event)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Giving the height an EXACTLY spec equal to the width's size keeps the tile square.
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY)
        )
    }

    /**
     * A group item is represented by its first child, or by itself when it has none. A null
     * attribution becomes "", which NotBlankFilter then removes.
     */
    private object TitleMapper : Function<FeedItem, String> {
        override fun apply(feedItem: FeedItem): String {
            val item = if (feedItem.isGroup) {
                feedItem.items?.getOrNull(0) ?: feedItem
            } else {
                feedItem
            }
            return AttributionTextFormatter.format(item) ?: ""
        }
    }

    private object NotBlankFilter : Predicate<String> {
        override fun test(s: String): Boolean {
            return !s.isBlank()
        }
    }

    private class HoverViews(private val hoverView: View) {
        /**
         * listOfNotNull keeps only the title views the layout provides, and that count (at most
         * three) limits how many titles are taken.
         */
        val titleViews = listOfNotNull(
            hoverView.findViewById<FLStaticTextView>(R.id.toc_grid_tile_hover_title_1),
            hoverView.findViewById<FLStaticTextView>(R.id.toc_grid_tile_hover_title_2),
            hoverView.findViewById<FLStaticTextView>(R.id.toc_grid_tile_hover_title_3)
        )

        /**
         * Only alpha is animated, so the overlay stays VISIBLE but transparent until show or hide
         * runs.
         */
        fun fadeOut() {
            hoverView.animate()
                .alpha(0f)
                .setDuration(200)
                .withLayer()
                .start()
        }

        fun show(titles: List<String>, overlayColor: Int) {
            // Titles beyond the number of views are ignored, and surplus views are hidden. With
            // two titles, views 1 and 2 show text and view 3 is GONE.
            var i = 0
            for (titleView in titleViews) {
                if (i < titles.size) {
                    titleView.visibility = View.VISIBLE
                    titleView.text = titles[i]
                } else {
                    titleView.visibility = View.GONE
                }
                ++i
            }
            hoverView.visibility = View.VISIBLE
            hoverView.setBackgroundColor(overlayColor)
            hoverView.animate()
                .alpha(1f)
                .setDuration(200)
                .withLayer()
                .start()
        }

        fun hide() {
            hoverView.visibility = View.GONE
            // Alpha is reset to 0 so the next show fades in from transparent.
            hoverView.alpha = 0f
        }
    }
}
