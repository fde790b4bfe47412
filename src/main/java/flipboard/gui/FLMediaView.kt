/*
 * Shows one image inside a FrameLayout, and creates its ImageView, busy spinner and download
 * button only when they are first needed. When an aspect size is set, onMeasure derives whichever
 * dimension the parent leaves open so the image keeps that ratio; otherwise FrameLayout measures
 * normally. Page-offset callbacks start and stop animated drawables. A flip start also stops them,
 * but only if the drawable was already animatable when the view was attached. setOnDemandImageUrl
 * stores a request behind the download button, and clicking the button loads that request into
 * this view.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import flipboard.app.flipping.FlipEvents
import flipboard.core.R
import flipboard.util.ImageManager
import paging.PageOffsetListener
import app.rx.bindView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Predicate

class FLMediaView : FrameLayout, PageOffsetListener, View.OnClickListener {
    /**
     * Aspect ratio used by onMeasure. It takes effect only when both values are above zero, and
     * reset sets them back to 0.
     */
    private var aspectWidth: Int = 0
    private var aspectHeight: Int = 0
    private var imageView: ImageView? = null
    private var busyView: FLBusyView? = null
    /**
     * Set in onAttachedToWindow. observeFlipEvents does nothing until it is true.
     */
    private var attached: Boolean = false
    private var active: Boolean = false

    private var loadView: FLChameleonImageView? = null
    /**
     * Request held until the download button is clicked. It is non-null only while that button is
     * meant to be showing.
     */
    private var onDemandLoader: ImageManager.ImageRequest? = null ;

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Subscribes once per attach, and only if the image already holds an Animatable, so a drawable
     * set after attaching is not stopped on flips. Each FLIP_STARTED event then stops whatever
     * animatable drawable the ImageView holds at that moment.
     */
    private fun observeFlipEvents() {
        val imageView = imageView
        if (attached && imageView != null) {
            val drawable = imageView.drawable
            if (drawable is Animatable) {
                FlipEvents.events()
                    .filter(FlipStartedFilter)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .doOnNext(StopAnimationConsumer(imageView))
                    .bindView(this)
                    .subscribe()
            }
        }
    }

    private fun getOrCreateBusyView(): FLBusyView {
        var busyView = busyView
        if (busyView == null) {
            // Created once with a fixed square size from fltoolbar_busyview_size, centred over the
            // image, and kept afterwards.
            busyView = FLBusyView(context, null, android.R.style.Widget_Holo_Light_ProgressBar_Large).also {
                it.layoutParams = LayoutParams(
                    resources.getDimensionPixelSize(R.dimen.fltoolbar_busyview_size),
                    resources.getDimensionPixelSize(R.dimen.fltoolbar_busyview_size),
                    Gravity.CENTER
                )
                addView(it)
            }
            this.busyView = busyView
        }
        return busyView
    }

    private fun getOrCreateLoadView(): FLChameleonImageView {
        var loadView = loadView
        if (loadView == null) {
            loadView = FLChameleonImageView(context).also {
                it.setImageResource(R.drawable.icon_download)
                it.setColors(ContextCompat.getColor(context, R.color.white), ContextCompat.getColor(context, R.color.gray_light))
                it.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER)
                // Clicks on the button come back to this view's onClick, which starts the stored
                // on-demand load.
                it.setOnClickListener(this)
                addView(it)
            }
            this.loadView = loadView
        }
        return loadView
    }

    /**
     * Clears content and state so the view can be bound to a new item. Child views are hidden, not
     * removed, and the zeroed aspect size makes onMeasure fall back to FrameLayout measuring.
     */
    fun reset() {
        imageView?.setImageDrawable(null)
        busyView?.visibility = View.INVISIBLE
        onDemandLoader = null
        loadView?.visibility = View.INVISIBLE
        aspectWidth = 0
        aspectHeight = 0
    }

    fun getActive(): Boolean {
        return active
    }

    fun isLoadShowing() : Boolean {
        return loadView?.visibility == View.VISIBLE
    }

    fun setAspectSize(aspectWidth: Int, aspectHeight: Int) {
        this.aspectWidth = aspectWidth
        this.aspectHeight = aspectHeight
    }

    fun getDrawable(): Drawable? = imageView?.drawable

    fun getOrCreateImageView(): ImageView {
        var imageView = imageView
        if (imageView == null) {
            imageView = ImageView(context)
            this.imageView = imageView
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            addView(imageView)
        }
        return imageView
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        observeFlipEvents()
    }

    /**
     * Does work only while a request is pending. It skips the on-demand step, loads the image into
     * this view, hides the button and drops the request, so a second click does nothing.
     */
    override fun onClick(v: View) {
        onDemandLoader?.let { loader ->
            loader.skipOnDemand()
            loader.intoMediaView(this)
            loadView?.visibility = View.INVISIBLE
            onDemandLoader = null
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (aspectWidth > 0 && aspectHeight > 0) {
            // Derive the missing dimension from the aspect size
            val width: Int
            val height: Int
            // Width is fixed. Height is used as given if exact, otherwise derived from the ratio:
            // width 1080 at aspect 16 by 9 gives 1080 * 9 / 16 = 607 by integer division, and an
            // AT_MOST limit of 500 caps it at 500.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                width = MeasureSpec.getSize(widthMeasureSpec)
                height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                    MeasureSpec.getSize(heightMeasureSpec)
                } else {
                    val desiredHeight = width * aspectHeight / aspectWidth
                    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                        Math.min(desiredHeight, MeasureSpec.getSize(heightMeasureSpec))
                    } else {
                        desiredHeight
                    }
                }
            } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                height = MeasureSpec.getSize(heightMeasureSpec)
                val desiredWidth = height * aspectWidth / aspectHeight
                width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                    Math.min(desiredWidth, MeasureSpec.getSize(widthMeasureSpec))
                } else {
                    desiredWidth
                }
            } else {
                width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                    Math.min(aspectWidth, MeasureSpec.getSize(widthMeasureSpec))
                } else {
                    aspectWidth
                }
                height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                    Math.min(aspectHeight, MeasureSpec.getSize(heightMeasureSpec))
                } else {
                    aspectHeight
                }
            }

            // The image is forced to exactly the computed size, while the spinner and button get
            // the parent's own specs through measureChild.
            imageView?.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
            busyView?.apply { measureChild(this, widthMeasureSpec, heightMeasureSpec) }
            loadView?.apply { measureChild(this, widthMeasureSpec, heightMeasureSpec) }
            setMeasuredDimension(width, height)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }

    }

    /**
     * Starts an animated drawable when the page comes into view and stops it when it leaves. The
     * returned value is just inView.
     */
    override fun onPageOffsetChange(inView: Boolean): Boolean {
        active = inView
        val drawable = imageView?.drawable
        val animatable = drawable as? Animatable
        if (inView) {
            animatable?.start()
        } else {
            animatable?.stop()
        }
        return inView
    }

    fun setBitmap(resId: Int) {
        getOrCreateImageView().setImageResource(resId)
    }

    /**
     * Progress in [0, 1) goes to the busy view, creating it if needed. A value of 1 or above, or a
     * negative value, hides an existing busy view without creating one.
     */
    fun setDownloadProgress(progress: Float) {
        if (progress >= 0f && progress < 1f) {
            getOrCreateBusyView().setProgressPercent(progress)
        } else {
            busyView?.visibility = View.INVISIBLE
        }
    }

    fun setDrawable(drawable: Drawable?) {
        getOrCreateImageView().setImageDrawable(drawable)
    }

    override fun setForeground(drawable: Drawable?) {
        super.setForeground(drawable)
    }

    fun setImageResource(resId: Int) {
        getOrCreateImageView().setImageResource(resId)
    }

    /**
     * Stores the request instead of loading it and shows the download button; onClick runs the
     * request later.
     */
    fun setOnDemandImageUrl(onDemandLoader: ImageManager.ImageRequest) {
        this.onDemandLoader = onDemandLoader
        getOrCreateLoadView().visibility = View.VISIBLE
    }

    fun setScaleType(scaleType: ImageView.ScaleType) {
        getOrCreateImageView().scaleType = scaleType
    }

    fun setBitmap(bitmap: Bitmap) {
        getOrCreateImageView().setImageBitmap(bitmap)
    }

    /**
     * Stops the drawable that is in the ImageView when the event arrives, which may differ from
     * the one seen at subscribe time.
     */
    private class StopAnimationConsumer constructor(private val imageView: ImageView) : Consumer<FlipEvents.FlipEvent> {

        override fun accept(flipEvent: FlipEvents.FlipEvent) {
            val drawable = imageView.drawable
            if (drawable is Animatable) {
                drawable.stop()
            }
        }
    }

    private object FlipStartedFilter : Predicate<FlipEvents.FlipEvent> {
        override fun test(flipEvent: FlipEvents.FlipEvent): Boolean {
            return flipEvent.state == FlipEvents.FlipState.FLIP_STARTED
        }
    }
}
