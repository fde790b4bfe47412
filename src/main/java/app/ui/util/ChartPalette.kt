/*
 * Maps an integer hash to one of six fixed opaque colors, and adds a Coil decoder for animated
 * images chosen by API level.
 */
package app.ui.util

import android.graphics.Color
import android.os.Build
import coil.ComponentRegistry
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import kotlin.math.abs

object ChartPalette {

    private val colors = intArrayOf(
        Color.argb(0xff, 0xE1, 0x16, 0x19), // VibrantRed
        Color.argb(0xff, 0x10, 0x6E, 0xB6), // VibrantBlue
        Color.argb(0xff, 0x0D, 0x74, 0x2B), // VibrantGreen
        Color.argb(0xff, 0xFD, 0x6F, 0x2D), // VibrantOrange
        Color.argb(0xff, 0x9F, 0xC2, 0x44), // VibrantYellowGreen
        Color.argb(0xff, 0x86, 0x0A, 0x60)  // DarkPinkPurple
    )

    @JvmStatic
    fun colorForHash(hash: Int): Int {
        // The remainder keeps the sign of hash, so abs brings it into 0..5; e.g. hash -13 gives
        // -13 % 6 = -1, index 1.
        return colors[abs(hash % colors.size)]
    }

    fun ComponentRegistry.Builder.applyDefaultPolicy() {
        // ImageDecoderDecoder relies on the platform ImageDecoder from API 28, so older devices
        // use GifDecoder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            add(ImageDecoderDecoder.Factory())
        } else {
            add(GifDecoder.Factory())
        }
    }
}
