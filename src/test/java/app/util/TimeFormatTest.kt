/*
 * Checks which string getRelativeTimeLong and getRelativeTimeShort pick for timestamps, given in
 * seconds, at fixed offsets from now.
 */
package app.util

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TimeFormatTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use reads the clock again; in seconds, like the formatters' input.
     */
    private val now get() = System.currentTimeMillis() / 1000

    @Test
    fun relativeTimeLongPicksTheBucketByAge() {
        assertEquals(context.getString(R.string.just_now), getRelativeTimeLong(now - 30, context))
        // Ten minutes in the future still gives just now, so future times fall into the newest
        // bucket.
        assertEquals(context.getString(R.string.just_now), getRelativeTimeLong(now + 600, context))
        assertEquals(context.getString(R.string._1_minute_ago), getRelativeTimeLong(now - 90, context))
        assertEquals(context.getString(R.string.n_minutes_ago_format, 15L), getRelativeTimeLong(now - 15 * 60, context))
        // 119 minutes is one minute short of two hours, yet it reads as one hour, so hours are
        // rounded down.
        assertEquals(context.getString(R.string._1_hour_ago), getRelativeTimeLong(now - 119 * 60, context))
        // 3 hours 59 minutes likewise gives 3.
        assertEquals(context.getString(R.string.n_hours_ago_format, 3L), getRelativeTimeLong(now - (4 * 3600 - 60), context))
        // 30 hours gives yesterday rather than an hour count.
        assertEquals(context.getString(R.string.yesterday), getRelativeTimeLong(now - 30 * 3600, context))
        assertEquals(context.getString(R.string.n_days_ago_format, 5L), getRelativeTimeLong(now - 5 * 86400 - 100, context))
    }

    @Test
    fun relativeTimeShortUsesTheShortFormats() {
        assertEquals(context.getString(R.string._1_min), getRelativeTimeShort(now - 90, context))
        assertEquals(context.getString(R.string.n_mins_format, 20L), getRelativeTimeShort(now - 20 * 60, context))
    }
}
