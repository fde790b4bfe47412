package com.flipboard.data.models

import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

/**
 * An image known to have at least one URL: its sizes by the longest side each is made for, the
 * original size, the focus point and colors, and how it may be laid out.
 */
@Parcelize
data class ValidImage(
    /** URL by the longest side (px) it is made for, smallest first; the last one is the largest. */
    val urlsBySize: List<Pair<Int, String>>,
    val width: Int = 0,
    val height: Int = 0,
    val colors: IntArray = IntArray(0),
    val focusPoint: PointF? = null,
    val animated: Boolean = false,
    /** Shown whole (fit center) rather than cropped. */
    val needsFitCenter: Boolean = false,
    private val drawable: Drawable? = null,
    /** Who the picture is credited to, and the page it was taken from. */
    val attribution: String? = null,
    val sourceUrl: String? = null,
) : Parcelable {
    /** The largest URL; it names the image in caches. */
    val cacheKey: String
        get() = urlsBySize.last().second

    val aspectRatio: Float
        get() = if (width > 0 && height > 0) width.toFloat() / height else 0f

    val isWide: Boolean
        get() = width > height

    /** A full-bleed layout crops, so only still, croppable images of known size may fill a page. */
    val isFullBleedEligible: Boolean
        get() = !animated && !needsFitCenter && width > 0 && height > 0

    fun getDrawable(): Drawable? = drawable

    /**
     * The smallest URL whose size covers the longer side asked for (in pixels), else the largest.
     * The sizes are pixel sizes already, so the screen's density (xdpi, ydpi) does not change the
     * choice.
     */
    @Suppress("UNUSED_PARAMETER")
    fun buildUrl(width: Int, height: Int, xdpi: Float = 0f, ydpi: Float = 0f): String {
        val longest = maxOf(width, height)
        return urlsBySize.firstOrNull { (size, _) -> longest <= size }?.second ?: cacheKey
    }

    /** A parcel carries all but the drawable, which lives only in this process; its URLs load it again. */
    companion object : Parceler<ValidImage> {
        /** An image of which only one URL is known; null without a URL. */
        fun create(url: String?, width: Int = 0, height: Int = 0): ValidImage? =
            url?.let { ValidImage(listOf(Int.MAX_VALUE to it), width, height) }

        override fun ValidImage.write(parcel: Parcel, flags: Int) {
            parcel.writeInt(urlsBySize.size)
            urlsBySize.forEach { (size, url) -> parcel.writeInt(size); parcel.writeString(url) }
            parcel.writeInt(width)
            parcel.writeInt(height)
            parcel.writeIntArray(colors)
            parcel.writeParcelable(focusPoint, flags)
            parcel.writeInt(if (animated) 1 else 0)
            parcel.writeInt(if (needsFitCenter) 1 else 0)
            parcel.writeString(attribution)
            parcel.writeString(sourceUrl)
        }

        override fun create(parcel: Parcel): ValidImage = ValidImage(
            urlsBySize = List(parcel.readInt()) { parcel.readInt() to parcel.readString()!! },
            width = parcel.readInt(),
            height = parcel.readInt(),
            colors = parcel.createIntArray()!!,
            focusPoint = parcel.readParcelable(PointF::class.java.classLoader),
            animated = parcel.readInt() != 0,
            needsFitCenter = parcel.readInt() != 0,
            attribution = parcel.readString(),
            sourceUrl = parcel.readString(),
        )
    }
}
