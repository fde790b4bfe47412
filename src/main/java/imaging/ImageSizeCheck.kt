package imaging

/** Whether a picture scaled to fill an area loses no more than a limit at its edges. */
object ImageSizeCheck {
    /**
     * Whether [sourceWidth] x [sourceHeight] scaled by [scale] overflows [width] x [height] by at
     * most [maxCrop] pixels on each axis.
     */
    @JvmStatic
    fun fitsWithin(sourceWidth: Int, sourceHeight: Int, width: Int, height: Int, scale: Float, maxCrop: Int): Boolean =
        sourceWidth * scale - width <= maxCrop && sourceHeight * scale - height <= maxCrop
}
