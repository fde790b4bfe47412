/*
 * Loads remote images for the app through a shared OkHttp client with its own disk cache and a
 * Picasso singleton that the object's init block sets up. Callers start a fluent RealImageRequest
 * from createRequestBuilder or with, set options, pick a source (Image, ValidImage or a plain
 * URL), then end with a call that loads into a view or returns a bitmap, byte, file or view
 * stream. intoImageView and loadImageView choose between an on-demand placeholder on mobile data,
 * an animated GIF decoded to a Movie, and a normal Picasso load once the view has a size. GIF
 * downloads are shared per URL through observableCache, decoded movies are kept weakly in
 * movieCache, and both maps are guarded by locking movieCache.
 */
package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Movie
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.Pair
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import androidx.collection.ArrayMap
import app.rx.LifecycleBinder
import app.rx.LoggingDisposableObserver
import app.rx.LoggingSingleObserver
import app.rx.ValueHolder
import app.rx.bindView
import ads.BorderTransformation
import ads.CrashReporter
import ads.FocusCropTransformation
import ads.ImageNetworkInterceptor
import ads.ImageSource
import ads.ImageTransform
import ads.ValidImageSource
import app.util2.DisplayUtils
import app.util2.NumberUtil
import com.flipboard.data.models.ValidImage
import com.squareup.picasso.LruCache
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import com.jakewharton.rxbinding4.view.layoutChanges
import com.squareup.picasso.Callback
import com.squareup.picasso.MemoryPolicy
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import flipboard.app.flipping.FlippingAnimatable
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.MovieDrawable
import flipboard.model.Image
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Emitter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import settings.CacheSettingsFragment
import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.math.max

/**
 * Handles fetching images from the network and putting them into ImageViews.
 */
object ImageManager {

    /**
     * Provides all necessary parameters for fetching and displaying an image.
     */
    interface ImageRequest : ImageRequestBuilder {
        fun toBitmapObservable(): Observable<Bitmap>
        override fun fitCenter(): ImageRequest
        override fun placeholder(drawable: Drawable): ImageRequest
        override fun placeholderResource(drawableId: Int): ImageRequest
        override fun removeBorder(): ImageRequest
        override fun circleCrop(): ImageRequest
        fun setBorder(borderThicknessPx: Int, borderColor: Int): ImageRequest
        fun getBitmap(width: Int, height: Int): Observable<Bitmap>
        fun getBytesObservable(): Observable<ValueHolder<Pair<ByteArray, String>>>?
        fun intoMediaView(mediaView: FLMediaView)
        /**
         * These aliases forward to intoMediaView, intoImageView and fitCenter, so either name
         * gives the same behaviour.
         */
        fun into(mediaView: FLMediaView) = intoMediaView(mediaView)
        fun into(imageView: ImageView) = intoImageView(imageView)
        fun fit(): ImageRequest = fitCenter()
        fun fadeIn(): ImageRequest
        fun centerCrop(): ImageRequest
        fun existsInCache(width: Int, height: Int): Boolean
        fun getBytesAndMime(): Pair<ByteArray, MediaType?>?
        fun intoMediaViewObservable(mediaView: FLMediaView): Observable<View>
        fun getFileObservable(): Observable<ResponseBody>
        fun skipOnDemand(): ImageRequest
        fun intoImageView(imageView: ImageView)
    }

    /**
     * Each call returns a new RealImageRequest, so options set on one chain never leak into
     * another; one builder serves one load.
     */
    @JvmStatic
    fun createRequestBuilder(application: Context): ImageRequestBuilder {
        return RealImageRequest(application)
    }

    @JvmStatic
    fun with(context: Context): ImageRequestBuilder = createRequestBuilder(context)

    /**
     * Option methods return the builder, while the source methods return ImageRequest, which
     * carries the terminal calls. In RealImageRequest, withUrl only sets a fallback URL, so it can
     * be combined with withImage or withValidImage; the image source's URL then wins whenever it
     * can build one.
     */
    interface ImageRequestBuilder {
        fun fitCenter(): ImageRequestBuilder
        fun placeholder(drawable: Drawable): ImageRequestBuilder
        fun placeholderResource(drawableId: Int): ImageRequestBuilder
        fun removeBorder(): ImageRequestBuilder
        /** Crops the image to a circle. */
        fun circleCrop(): ImageRequestBuilder
        fun withValidImage(image: ValidImage?): ImageRequest
        fun withImage(image: Image?): ImageRequest
        // Switches the decode config from RGB_565 to ARGB_8888 for both view loads and getBitmap.
        fun useHighQuality(): ImageRequestBuilder
        fun withUrl(itemImageUrl: String?): ImageRequest
        fun load(image: Image?): ImageRequest = withImage(image)
        fun loadImage(image: Image?): ImageRequest = withImage(image)
        fun loadUrl(url: String?): ImageRequest = withUrl(url)
        fun placeholder(drawableId: Int): ImageRequestBuilder = placeholderResource(drawableId)
    }

    /**
     * Picasso keeps only a weak reference to a Target, so getBitmap's anonymous targets are held
     * here until they deliver a result or are cancelled; otherwise they could be collected and the
     * stream would never finish.
     */
    private val picassoTargets = mutableSetOf<Target>()
    val gifLoadingFlag: Logger = Logger.get("gif_loading")
    /**
     * Name of an old cache directory under context.cacheDir that init deletes once, recorded by
     * the preference key below.
     */
    private val diskCacheName = "image_manager_disk_cache"
    private val glideCacheClearedKey = "has_cleared_old_glide_cache"
    /**
     * Created on first use. The size is at least 32 MB: a setting of 20 MB gives max(32, 20) = 32,
     * which is 33,554,432 bytes, and a setting of 100 MB gives 104,857,600 bytes.
     */
    private val downloadCache: Cache by lazy {
        val context = FlipboardManager.instance.context
        Cache(
            ImageFetcher.createCacheDir(context, "image-download-cache", true),
            // At least 32 MB, or the size picked in the cache settings
            (max(32, CacheSettingsFragment.getCacheSize().sizeMegabytes) * 1024 * 1024).toLong()
        )
    }

    /**
     * Built from the network manager's client through newBuilder, so it keeps that client's
     * settings, and adds the disk cache above. ImageNetworkInterceptor is a network interceptor,
     * so in OkHttp it runs only for requests that reach the network, not for cache hits. The
     * application interceptor rebuilds each request from its own URL string.
     */
    val httpClient: OkHttpClient by lazy {
        val builder = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        builder.cache(downloadCache)
        builder.networkInterceptors().add(ImageNetworkInterceptor())
        builder.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val url = request.url.toString()
                return chain.proceed(request.newBuilder().url(url).build())
            }
        })
        builder.build()
    }

    /**
     * Decoded GIF movies keyed by URL and held weakly, so the garbage collector may drop them and
     * lookups must handle a null get(). ArrayMap is not thread-safe; every read and write of this
     * map and of observableCache locks on this map.
     */
    val movieCache = ArrayMap<String, WeakReference<Movie>>(16)
    /**
     * The in-flight shared decode stream per GIF URL, so views asking for the same GIF at the same
     * time share one download. Entries are removed in that stream's doFinally.
     */
    val observableCache: MutableMap<String, Observable<out Drawable>> = ArrayMap()

    /**
     * Picasso's memory cache, assigned in init and passed to the Picasso builder;
     * clearPicassoCache empties it.
     */
    private var picasso: LruCache


    /**
     * Empties the OkHttp disk cache on the calling thread, which means disk I/O there. An
     * IOException or InterruptedException is logged only when the main logger is enabled and is
     * never rethrown, so callers cannot tell whether eviction failed.
     */
    @JvmStatic
    fun clearDiskCache() {
        try {
            downloadCache.evictAll()
        } catch (ioe: IOException) {
            val logger = Logger.MAIN
            if (logger.isEnabled) {
                // The tag is the bare logger tag for the main logger, or the tag plus the logger's
                // name for any other logger; the same pattern recurs in every log call below.
                Log.d(
                    if (logger === Logger.MAIN) Logger.tag else Logger.tag + ": " + logger.name,
                    "And exception occurred when clearing image disk cache",
                    ioe
                )
            }
        } catch (ie: InterruptedException) {
            val logger = Logger.MAIN
            if (logger.isEnabled) {
                Log.d(
                    if (logger === Logger.MAIN) Logger.tag else Logger.tag + ": " + logger.name,
                    "And exception occurred when clearing image disk cache",
                    ie
                )
            }
        }
    }

    /**
     * Clears only decoded bitmaps held in memory; the disk cache is left alone.
     */
    @JvmStatic
    fun clearPicassoCache() {
        picasso.clear()
    }

    /**
     * Terminal observer for the fire-and-forget view loads below; an error only prints its stack
     * trace.
     */
    class LoggingSubscriber : LoggingDisposableObserver<View>() {
        override fun onError(e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Forwards GIF download progress, reported on the decoding thread, to the media view on the
     * main thread. The instance tags the ImageView with itself at construction. A later load on
     * the same view replaces the tag, so an older instance notices on its next update and stops
     * reporting.
     */
    class GifLoadingProgress(
        private var mediaView: FLMediaView?,
        private var imageViewWithTag: ImageView?
    ) : Runnable {
        /**
         * Written from the decode thread and read in run on the main thread; each posted run shows
         * whatever value is current when it executes.
         */
        private var progress = 0f
        fun updateProgress(progress: Float) {
            if (mediaView != null) {
                // Checked by identity, so only the newest progress object registered on this view
                // may update it.
                if (imageViewWithTag?.getTag(R.id.animated_gif_loading_tag) === this) {
                    this.progress = progress
                    // Post to main
                    FlipboardManager.instance.runOnMain(this)
                } else {
                    // Stale: both references are dropped, and every later update is skipped by the
                    // null check above.
                    this.mediaView = null
                    this.imageViewWithTag = null
                }
            }
        }

        override fun run() {
            mediaView?.setDownloadProgress(progress)
        }

        /**
         * Tagging at construction means the newest GifLoadingProgress for a view takes over the
         * moment it is created.
         */
        init {
            imageViewWithTag?.setTag(R.id.animated_gif_loading_tag, this)
        }
    }

    /**
     * Mutable builder: every option method changes a field and returns this, and nothing is
     * synchronised, so one instance should be configured and used from one thread. The mediaView
     * field is set only by intoMediaView and intoMediaViewObservable, and it affects priority, GIF
     * eligibility and on-demand handling.
     */
    private class RealImageRequest(private val context: Context) : ImageRequest {
        var mediaView: FLMediaView? = null
            private set
        private var placeholderResId = 0
        private var placeholder: Drawable? = null
        private var fadeIn = false
        private var scaleType: ImageView.ScaleType? = null
        private var hasBorder = false
        private var circle = false
        private var borderThickness = 0
        /**
         * removeBorder calls setBorder(0, -1), which still sets hasBorder, so a
         * BorderTransformation with thickness 0 and this colour is added to the load.
         */
        private var borderColor = -1
        private val disableGif = false
        private var skipOnDemand = false
        private var highQuality = false
        /**
         * Null when no source was given or when a null image was passed; URL lookups then fall
         * back to fallbackUrl.
         */
        private var imageSource: ImageTransform? = null
        private var fallbackUrl: String? = null
        private val memoryCacheEnabled = true
        /**
         * With a focus offset and no explicit scale type, the image is focus-cropped to exactly
         * width by height, and both must be positive. Otherwise Picasso resizes but never scales
         * up. A null scale type or CENTER_CROP crops, FIT_CENTER fits inside, and any other type
         * adds neither, so Picasso resizes to the exact size. For example, toBitmapObservable sets
         * FIT_CENTER and passes Int.MAX_VALUE, so the image keeps its decoded size.
         */
        private fun applyResize(width: Int, height: Int, creator: RequestCreator) {
            val offset = imageSource?.offset
            if (offset != null && scaleType == null) {
                if (width > 0 && height > 0) {
                    creator.transform(FocusCropTransformation(width, height, offset))
                } else {
                    // loadWithPicasso reaches this only after its callers checked for a positive
                    // size, and getBitmap rejects non-positive sizes before it gets here.
                    throw IllegalArgumentException("Invalid width or height " + width + " x " + height)
                }
            }
            else {
                creator.resize(width, height).onlyScaleDown()
                when (scaleType) {
                    null, ImageView.ScaleType.CENTER_CROP -> creator.centerCrop()
                    ImageView.ScaleType.FIT_CENTER -> creator.centerInside()
                    else -> { }
                }
            }
        }

        /**
         * Asks the source for a URL sized to the given box; a null result, or no source, gives
         * fallbackUrl. The return inside let leaves the function directly with the built URL.
         */
        private fun getUrlForSize(width: Int, height: Int): String? {
            val imageTransform = imageSource
            return if (imageTransform != null) {
                imageTransform.buildUrl(width, height)?.let { return it }
                fallbackUrl
            } else {
                fallbackUrl
            }
        }

        /**
         * Uses the source's raw path, not a sized URL. It falls back to fallbackUrl when there is
         * no source or the path is null.
         */
        private fun getGifUrl(): String? {
            return imageSource?.let { imageSource -> imageSource.path ?: fallbackUrl } ?: fallbackUrl
        }

        /**
         * HIGH for an active media view, LOW for an inactive one, and NORMAL when no media view is
         * attached.
         */
        private fun getPriority(): Picasso.Priority {
            return mediaView
                    ?.let { mediaView -> if (mediaView.getActive()) Picasso.Priority.HIGH else Picasso.Priority.LOW }
                    ?: Picasso.Priority.NORMAL
        }

        /**
         * Builds a URL sized to the screen, not to the view. It is used for the cache check before
         * on-demand loading and for the bitmap, byte and file calls; view loads instead use
         * getUrlForSize with the view's own size.
         */
        private fun getImageUrl(): String? {
            return imageSource?.buildUrl(DisplayUtils.getScreenWidth(), DisplayUtils.getScreenHeight()) ?: fallbackUrl
        }

        /**
         * This sets FIT_CENTER permanently on this request before asking for the largest possible
         * box, which gives a bitmap at its natural size.
         */
        override fun toBitmapObservable(): Observable<Bitmap> {
            return fitCenter().getBitmap(Int.MAX_VALUE, Int.MAX_VALUE)
        }

        override fun fitCenter(): ImageRequest {
            scaleType = ImageView.ScaleType.FIT_CENTER
            return this
        }

        override fun placeholder(drawable: Drawable): ImageRequest {
            this.placeholder = drawable
            return this
        }

        override fun placeholderResource(drawableId: Int): ImageRequest {
            placeholderResId = drawableId
            return this
        }

        override fun circleCrop(): ImageRequest {
            circle = true
            return this
        }

        override fun removeBorder(): ImageRequest {
            return setBorder(0, -1)
        }

        override fun setBorder(borderThicknessPx: Int, borderColor: Int): ImageRequest {
            hasBorder = true
            borderThickness = borderThicknessPx
            this.borderColor = borderColor
            return this
        }

        /**
         * A non-positive size throws right away instead of giving an error stream. A missing URL
         * is reported as a non-fatal crash and returned as Observable.error. Subscribing on the
         * main thread starts decodeAndEmit there.
         */
        override fun getBitmap(width: Int, height: Int): Observable<Bitmap> {
            if (width > 0 && height > 0) {
                val url = getImageUrl()
                if (url == null) {
                    val error = RuntimeException("No valid image to load")
                    error.printStackTrace()
                    CrashReporter.reportNonFatal(error, null)
                    return Observable.error(error)
                }
                return Observable.create<Bitmap> { emitter -> decodeAndEmit(url, width, height, emitter) }
                    .subscribeOn(AndroidSchedulers.mainThread())
            } else {
                if (Logger.MAIN.isEnabled) {
                    Log.e(Logger.tag, "Width and height are " + width + "x" + height)
                }
                throw IllegalArgumentException("Width and height must be > 0")
            }
        }

        /**
         * Returns null, not an error stream, when there is no URL, so callers must check for null.
         */
        override fun getBytesObservable(): Observable<ValueHolder<Pair<ByteArray, String>>>? {
            val url = getImageUrl()
            if (url == null) {
                RuntimeException("No valid image to load")
                return null
            }
            return ImageFetcher.fetchBytes(url, httpClient)
        }

        override fun intoMediaView(mediaView: FLMediaView) {
            // The media view is recorded before loading, because priority, GIF detection and
            // on-demand handling all read it.
            this.mediaView = mediaView
            val imageView = mediaView.getOrCreateImageView()
            intoImageView(imageView)
        }

        override fun withValidImage(image: ValidImage?): ImageRequest {
            imageSource = if (image != null) ValidImageSource(image) else null
            return this
        }

        override fun withImage(image: Image?): ImageRequest {
            imageSource = if (image != null) ImageSource(image) else null
            return this
        }

        override fun fadeIn(): ImageRequest {
            fadeIn = true
            return this
        }

        override fun centerCrop(): ImageRequest {
            scaleType = ImageView.ScaleType.CENTER_CROP
            return this
        }

        /**
         * Checks the OkHttp cache for the URL sized to this box; without a URL the answer is
         * false.
         */
        override fun existsInCache(width: Int, height: Int): Boolean {
            val url = getUrlForSize(width, height) ?: return false
            return ImageFetcher.existsInCache(url, httpClient)
        }

        override fun useHighQuality(): ImageRequest {
            highQuality = true
            return this
        }

        override fun getBytesAndMime(): Pair<ByteArray, MediaType?>? {
            val url = getImageUrl()
            return if (url != null) {
                ImageFetcher.getBytesAndMime(url, httpClient)
            } else {
                null
            }
        }


        /**
         * Same as intoMediaView, but the caller gets a stream that emits the ImageView once it has
         * been filled or given its placeholder.
         */
        override fun intoMediaViewObservable(mediaView: FLMediaView): Observable<View> {
            this.mediaView = mediaView
            val imageView = mediaView.getOrCreateImageView()
            return loadImageView(imageView)
        }

        /**
         * With no URL the stream fails with a NullPointerException instead of returning null.
         */
        override fun getFileObservable(): Observable<ResponseBody> {
            return getImageUrl()?.let { ImageFetcher.fetchFile(it, httpClient) }
                ?: Observable.error(NullPointerException("url is null"))
        }

        override fun skipOnDemand(): ImageRequest {
            skipOnDemand = true
            return this
        }

        override fun withUrl(itemImageUrl: String?): ImageRequest {
            fallbackUrl = itemImageUrl
            return this
        }

        /**
         * Checks run in this order: on-demand when there is a media view, a URL, mobile data set to
         * on-demand and no skipOnDemand; then an animated GIF; then Picasso if the view is already
         * laid out; otherwise wait for a size.
         */
        override fun intoImageView(imageView: ImageView) {
            val imageSource = imageSource
            if (imageSource != null) {
                // Lets the media view size itself from the source's maximum size before any pixels
                // arrive.
                mediaView?.setAspectSize(imageSource.maxSize, imageSource.source)
            }
            val imageUrl = getImageUrl()
            val mediaView = mediaView
            if (imageUrl != null && mediaView != null && !skipOnDemand && FlipboardManager.instance.networkManager.isMobileDataOnDemand) {
                // The result is subscribed here with LoggingSubscriber, so the stream is not
                // handed back to the caller.
                loadOnDemandGif(imageUrl, imageView, mediaView).subscribe(LoggingSubscriber())
            } else if (!disableGif && mediaView != null && isGifUrl()) {
                // If the animated load fails, for example on an invalid movie, onErrorResumeNext
                // falls back to a static Picasso load through loadDirect.
                loadGifAnimated(imageView).bindView(imageView)
                    .onErrorResumeNext { loadDirect(imageView) }
                    .subscribe(LoggingSubscriber())
            } else if (imageView.width > 0 && imageView.height > 0) {
                // The view already has a size, so Picasso loads straight into it without an
                // emitter.
                loadWithPicasso(imageView, null)
            } else {
                // Before layout the size is zero. This waits for the first layout with a positive
                // width and height, loads once, and ends because of firstElement.
                imageView.layoutChanges()
                    .filter { imageView.width > 0 && imageView.height > 0 }
                    .firstElement()
                    .doOnSuccess { loadWithPicasso(imageView, null) }
                    .compose(LifecycleBinder.bindView(imageView))
                    .subscribe(LoggingSingleObserver())
            }
        }

        /**
         * The cache lookup runs on the io scheduler because it touches the disk cache, and the
         * result comes back on the main thread for view work. A cached image loads normally
         * through loadGifOrStatic. An uncached one shows the placeholder, hands this request to
         * the media view to load later, and emits the view at once.
         */
        private fun loadOnDemandGif(imageUrl: String, imageView: ImageView, mediaView: FLMediaView): Observable<View> {
            return Observable.just(imageUrl)
                .subscribeOn(Schedulers.io())
                .map { url: String -> ImageFetcher.existsInCache(url, httpClient) }
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { isCached: Boolean ->
                    if (isCached) {
                        loadGifOrStatic(imageView)
                    } else {
                        setPlaceholder(imageView)
                        // not cached yet, let the media view load it on demand instead
                        mediaView.setOnDemandImageUrl(this@RealImageRequest)
                        Observable.just(imageView as View)
                    }
                }

        }

        /**
         * Uses the same resize, border, circle and config rules as loadWithPicasso, but sets no
         * placeholder and delivers the bitmap to a Target. The cancellable is set before the load
         * is queued; cancelling removes the Picasso request and its strong reference on the main
         * thread, where Picasso expects its calls.
         */
        private fun decodeAndEmit(url: String, width: Int, height: Int, emitter: ObservableEmitter<Bitmap>) {
            val creator = Picasso.get().load(url).priority(getPriority())
            applyResize(width, height, creator)
            if (hasBorder) {
                creator.transform(BorderTransformation(borderThickness, borderColor))
            }
            if (circle) {
                creator.transform(ads.CircleCropTransformation)
            }
            // RGB_565 uses 2 bytes per pixel and has no alpha, while ARGB_8888 uses 4. For
            // example, a 1000 by 1000 bitmap takes about 2 MB instead of 4 MB.
            creator.config(if (highQuality) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
            val picassoTarget: Target = object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                    emitter.onNext(bitmap)
                    emitter.onComplete()
                    // The target is removed only after it has delivered its result, so it stays
                    // reachable for the whole load.
                    picassoTargets.remove(this)
                }

                override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                    emitter.onError(e)
                    picassoTargets.remove(this)
                }

                override fun onPrepareLoad(placeholderDrawable: Drawable?) {}
            }
            emitter.setCancellable {
                FlipboardManager.instance.runOnMainFunction {
                    Picasso.get().cancelRequest(picassoTarget)
                    picassoTargets.remove(picassoTarget)
                }
            }
            picassoTargets.add(picassoTarget)
            FlipboardManager.instance.runOnMainFunction {
                creator.into(picassoTarget)
            }
        }

        /**
         * The stream form of intoImageView, with two differences. A blank URL only sets the
         * placeholder and emits the view. Otherwise it chooses the on-demand path or
         * loadGifOrStatic, and it skips the layout wait that loadDirect handles itself.
         */
        private fun loadImageView(imageView: ImageView): Observable<View> {
            val mediaView = mediaView
            val imageSource = imageSource
            if (imageSource != null && mediaView != null) {
                mediaView.setAspectSize(imageSource.maxSize, imageSource.source)
            }
            val url = getImageUrl()
            if (!url.isNullOrBlank()) {
                return if (mediaView != null && !skipOnDemand && FlipboardManager.instance.networkManager.isMobileDataOnDemand) {
                    loadOnDemandGif(url, imageView, mediaView)
                } else {
                    loadGifOrStatic(imageView)
                }
            } else {
                setPlaceholder(imageView)
                return Observable.just(imageView as View)
            }
        }

        /**
         * Completes any earlier load's emitter stored in the view's tag, so only one stream per
         * view stays live. It then waits for a positive size and loads with an emitter stored in
         * the tag. doFinally clears the tag only if it still holds this load's emitter. For
         * example, load A stores EA, then load B completes EA and stores EB; A's doFinally sees EB
         * and leaves it in place.
         */
        private fun loadDirect(imageView: ImageView): Observable<View> {
            if (getImageUrl() == null) {
                return Observable.error(RuntimeException("No valid image to load"))
            }
            val tagSubscriber = imageView.getTag(R.id.image_load_subscriber_tag) as Emitter<*>?
            tagSubscriber?.onComplete()
            var subscriber: Emitter<*>? = null
            // just(imageView) passes the size filter at once if the view is already laid out;
            // otherwise a later layout change supplies it. take(1) makes sure only one load
            // starts.
            val requestStream = Observable.just(imageView)
                .mergeWith(imageView.layoutChanges().map { imageView })
                .filter { it.width > 0 && it.height > 0 }
                .take(1L)
                .flatMap { view ->
                    Observable.create { emitter: ObservableEmitter<View> ->
                        subscriber = emitter
                        imageView.setTag(R.id.image_load_subscriber_tag, emitter)
                        loadWithPicasso(view, emitter)
                    }
                }
                .doFinally {
                    if (subscriber === imageView.getTag(R.id.image_load_subscriber_tag)) {
                        imageView.setTag(R.id.image_load_subscriber_tag, null)
                    }
                }
            return requestStream.bindView(imageView)
        }

        /**
         * Takes the animated path only when a media view is attached and the URL counts as a GIF;
         * on error or otherwise it does a static Picasso load.
         */
        private fun loadGifOrStatic(imageView: ImageView): Observable<View> {
            return if (!disableGif && mediaView != null && isGifUrl()) {
                loadGifAnimated(imageView).bindView(imageView)
                    .onErrorResumeNext { loadDirect(imageView) }
            } else {
                loadDirect(imageView)
            }
        }

        private fun loadGifAnimated(imageView: ImageView): Observable<View> {
            // The placeholder is shown, and progress reset to 0, before the GIF URL is checked, so
            // a missing URL still leaves the placeholder in the view.
            placeholder?.let { imageView.setImageDrawable(it) } ?: run {
                if (placeholderResId > 0) imageView.setImageResource(placeholderResId)
            }
            mediaView?.setDownloadProgress(0.0f)
            val gifLoadingProgress =
                if (mediaView != null) GifLoadingProgress(mediaView, imageView) else null
            val gifUrl = getGifUrl()
                ?: return Observable.error(NullPointerException("gifUrl is null"))
            var movieDrawable: MovieDrawable? = null
            // A cached Movie still alive is wrapped in a new MovieDrawable for this view; the
            // Movie itself is shared.
            synchronized(movieCache) {
                val movie = movieCache[gifUrl]?.get()
                if (movie != null) {
                    movieDrawable = MovieDrawable(movie)
                }
            }
            val observable: Observable<out Drawable>
            observable = if (movieDrawable != null) {
                if (gifLoadingFlag.isEnabled) {
                    Log.d(
                        if (gifLoadingFlag === Logger.MAIN) Logger.tag else Logger.tag + ": " + gifLoadingFlag.name,
                        "Already had drawable for url: $gifUrl"
                    )
                }
                Observable.just(movieDrawable)
            } else {
                // Share one download per url
                synchronized(movieCache) {

                    // Reusing the stored stream means concurrent requests for one URL share a
                    // single download and decode; share() multicasts it and disconnects when the
                    // last subscriber leaves.
                    var observable: Observable<out Drawable>? = observableCache[gifUrl]
                    if (observable == null) {
                        observable = ImageFetcher.fetchFile(gifUrl, httpClient)
                            .observeOn(Schedulers.computation())
                            .map { result ->
                                val source = result.source()
                                // Counts bytes as the Movie decoder pulls them and reports the
                                // fraction read. For example, 250,000 of 1,000,000 bytes gives
                                // 0.25. An unknown length (-1) or a zero length reports nothing.
                                val movie = Movie.decodeStream(object : ForwardingSource(source) {
                                    private var totalRead = 0L

                                    override fun read(sink: Buffer, byteCount: Long): Long {
                                        val read = super.read(sink, byteCount)
                                        // -1 marks the end of the stream and must not be added to
                                        // the total.
                                        totalRead += if (read != -1L) read else 0L
                                        if (result.contentLength() > 0) gifLoadingProgress?.updateProgress(totalRead.toFloat() / result.contentLength())
                                        return read
                                    }
                                }.buffer().inputStream())
                                // The response body is closed once decoding has finished, before
                                // the movie is checked.
                                NumberUtil.closeQuietly(result)
                                // A failed decode, or a movie with no positive duration, becomes
                                // an error, which loadGifOrStatic and intoImageView turn into a
                                // static fallback.
                                if (movie == null || movie.duration() <= 0) {
                                    throw RuntimeException("Invalid movie")
                                }
                                synchronized(movieCache) {
                                    if (gifLoadingFlag.isEnabled) {
                                        Log.d(
                                            if (gifLoadingFlag === Logger.MAIN) Logger.tag else Logger.tag + ": " + gifLoadingFlag.name,
                                            "Saving Movie to weak cache for url: $gifUrl"
                                        )
                                    }
                                    // Stored weakly, so later views can reuse the movie while
                                    // something still holds it.
                                    movieCache[gifUrl] = WeakReference(movie)
                                }
                                MovieDrawable(movie)
                            }
                            .doFinally {
                                // When the shared stream ends or its last subscriber leaves, remove this observable.
                                synchronized(movieCache) {
                                    // Removal happens under the same lock as lookups, so the next
                                    // request after this point starts a fresh download.
                                    observableCache.remove(gifUrl)
                                    if (gifLoadingFlag.isEnabled) {
                                        Log.d(
                                            if (gifLoadingFlag === Logger.MAIN) Logger.tag else Logger.tag + ": " + gifLoadingFlag.name,
                                            "Unsubscribed, removing observable, for url: $gifUrl, ${observableCache.size} left"
                                        )
                                    }
                                }
                            }
                            .observeOn(AndroidSchedulers.mainThread())

                            .share()
                    }
                    if (gifLoadingFlag.isEnabled) {
                        Log.d(
                            if (gifLoadingFlag === Logger.MAIN) Logger.tag else Logger.tag + ": " + gifLoadingFlag.name,
                            "Caching observable for url: $gifUrl, ${observableCache.size} cached"
                        )
                    }
                    // Stored, or stored again when reused, while still holding the lock, so a
                    // concurrent call for the same URL finds this stream instead of starting a
                    // second download.
                    observableCache[gifUrl] = observable
                    observable

                }
            }
            val drawableObservable = observable
            // Each subscriber puts the drawable into its own ImageView and then emits that view.
            return drawableObservable
                .doOnNext { drawable -> onGifLoaded(imageView, gifUrl, drawable) }
                .map { imageView as View }
        }

        /**
         * Order of choice: an explicit drawable, then a resource id above 0, then a ColorDrawable
         * of the first value in imageSource.sizes; otherwise the view is cleared.
         */
        private fun setPlaceholder(view: ImageView) {
            val imageSource = imageSource
            if (placeholder != null) {
                view.setImageDrawable(placeholder)
            } else if (placeholderResId > 0) {
                view.setImageResource(placeholderResId)
            } else if (imageSource != null && imageSource.sizes.isNotEmpty()) {
                view.setImageDrawable(ColorDrawable(imageSource.sizes[0]))
            } else {
                view.setImageDrawable(null)
            }
        }

        /**
         * Requests the URL sized to the view's current size, so the caller must ensure a positive
         * width and height. It uses the same placeholder order as setPlaceholder, except that
         * nothing is cleared. With an emitter, Picasso's callback reports success by emitting the
         * view and then completing, or reports the error; without one, the load is
         * fire-and-forget.
         */
        private fun loadWithPicasso(view: ImageView, emitter: ObservableEmitter<View>?) {
            val imageSource = imageSource
            val imageUrl = getUrlForSize(view.width, view.height)
            val creator = Picasso.get().load(imageUrl).priority(getPriority())
            applyResize(view.width, view.height, creator)
            if (placeholder != null) {
                creator.placeholder(placeholder!!)
            } else if (placeholderResId > 0) {
                creator.placeholder(placeholderResId)
            } else if (imageSource != null) {
                val sizes = imageSource.sizes
                if (sizes.isNotEmpty()) {
                    creator.placeholder(ColorDrawable(sizes[0]))
                }
            }
            if (!memoryCacheEnabled) {
                creator.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
            }
            if (hasBorder) {
                creator.transform(BorderTransformation(borderThickness, borderColor))
            }
            if (circle) {
                creator.transform(ads.CircleCropTransformation)
            }
            creator.config(if (highQuality) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
            if (emitter != null) {
                val callback = object : Callback {
                    override fun onError(e: Exception) {
                        emitter.onError(e)
                    }

                    override fun onSuccess() {
                        emitter.onNext(view as View)
                        emitter.onComplete()
                    }
                }
                creator.into(view, callback)
            } else {
                creator.into(view)
            }
        }

        /**
         * Returns true only when there is no source, or the source is not enabled, and the GIF
         * URL's extension is gif. For example, a fallback URL whose path ends in .gif counts as a
         * GIF, while an enabled source never does.
         */
        fun isGifUrl(): Boolean {
            if (imageSource == null || !imageSource!!.isEnabled) {
                if (MimeTypeMap.getFileExtensionFromUrl(getGifUrl()) == "gif") {
                    return true
                }
            }
            return false
        }

        /**
         * Sets the drawable in every case. For an animated drawable it also stops any flipping
         * animation in the media view and marks the download complete. It starts the animation
         * only if the media view is active (or there is none) and the image view is visible.
         */
        private fun onGifLoaded(imageView: ImageView, gifUrl: String, drawable: Drawable) {
            if (gifLoadingFlag.isEnabled) {
                Log.d(
                    if (gifLoadingFlag === Logger.MAIN) Logger.tag else Logger.tag + ": " + gifLoadingFlag.name,
                    "Got result for url: $gifUrl"
                )
            }
            imageView.setImageDrawable(drawable)
            if (drawable is Animatable) {
                var active = true
                mediaView?.let {
                    active = it.getActive()
                    val flippingAnimatable = DisplayUtils.findViewOfType(it, FlippingAnimatable::class.java)
                    flippingAnimatable?.stopFlipping()
                    it.setDownloadProgress(1.0f)
                }
                var autostart = active
                // Only start the animation while the view is visible.
                if (autostart) autostart = DisplayUtils.isViewVisible(imageView)
                if (autostart) {
                    (drawable as Animatable).start()
                }
            }
        }

    }

    /**
     * Runs on first access to ImageManager. Building the downloader reads httpClient, which
     * creates the client and the disk cache. Picasso throws if a singleton already exists, so this
     * must run before anything else sets up Picasso.
     */
    init {
        val context = FlipboardManager.instance.context
        picasso = LruCache(context)

        Picasso.setSingletonInstance(
            Picasso.Builder(context)
                .memoryCache(picasso)
                .downloader(OkHttp3Downloader(httpClient))
                .build())

        // Delete the old Glide disk cache once
        if (!FlipboardManager.instance.prefs.getBoolean(glideCacheClearedKey, false)) {
            // Deletion runs 1000 ms later through the app manager. The flag is saved only after
            // deleting, so if the process dies first, the next launch tries again.
            FlipboardManager.instance.runDelayedFunctionLater(1000L) {
                val cacheDir = context.cacheDir
                if (cacheDir != null) {
                    NumberUtil.deleteRecursively(File(cacheDir, diskCacheName))
                }
                FlipboardManager.instance.prefs.edit().putBoolean(glideCacheClearedKey, true).apply()
            }
        }
    }
}
