/*
 * Animates a decoded Movie by redrawing itself on every frame while it is running. The draw and
 * start methods share one clock value: draw works out the frame time from the elapsed time, and
 * start moves the start time back by that value. Because of this, stop() followed by start() picks
 * up from the frame that was showing instead of jumping back to the first one.
 */
package flipboard.gui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Movie
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock

/**
 * Plays a decoded animated GIF [Movie]: the frame drawn is the movie time elapsed since start(),
 * looping over the movie's duration, and scaled to the drawable's bounds.
 */
class MovieDrawable(private val movie: Movie) : Drawable(), Animatable {
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var running = false
    private var startTime = 0L
    private var movieTime = 0

    override fun draw(canvas: Canvas) {
        val duration = movie.duration()
        if (running && duration > 0) {
            // The elapsed time wraps over the duration: with a duration of 1000 ms and 2350 ms
            // elapsed, the frame time is 350.
            movieTime = ((SystemClock.uptimeMillis() - startTime) % duration).toInt()
        }
        // When stopped, movieTime keeps its last value, so the same frame is drawn again.
        movie.setTime(movieTime)
        val bounds = bounds
        // Saving and restoring keeps the translate and scale from leaking into whatever else is
        // drawn on this canvas.
        val saveCount = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // A movie with zero width or height is drawn unscaled, which avoids dividing by zero.
        if (movie.width() > 0 && movie.height() > 0) {
            canvas.scale(bounds.width().toFloat() / movie.width(), bounds.height().toFloat() / movie.height())
        }
        movie.draw(canvas, 0f, 0f, paint)
        canvas.restoreToCount(saveCount)
        // Invalidating from inside draw asks for the next frame, which keeps the loop going until
        // stop() clears running.
        if (running) {
            invalidateSelf()
        }
    }

    override fun getIntrinsicWidth(): Int = movie.width()

    override fun getIntrinsicHeight(): Int = movie.height()

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /** Starts playing from the frame shown now. */
    override fun start() {
        if (!running) {
            running = true
            // With 350 ms shown, the start time becomes now minus 350, so the next draw resumes at
            // 350.
            startTime = SystemClock.uptimeMillis() - movieTime
            invalidateSelf()
        }
    }

    /** Holds the current frame. */
    override fun stop() {
        // Once running is false, draw no longer invalidates and movieTime stays fixed.
        running = false
    }

    override fun isRunning(): Boolean = running
}
