/*
 * Converts timestamps given in seconds to milliseconds and turns their age into localized relative
 * strings or dates. getAgeMillis is the shared step: it subtracts from the current time and clamps
 * future timestamps to zero. getRelativeTime shows a formatted date past seven days, and otherwise
 * the compact or long form.
 */
package app.util

import android.content.Context
import android.text.format.DateUtils
import flipboard.core.R
import java.util.concurrent.TimeUnit

/**
 * MILLIS_PER_DAY is 86,400,000, and products such as MILLIS_PER_DAY * 7 (604,800,000) stay below
 * Int.MAX_VALUE.
 */
const val MILLIS_PER_SECOND = 1000
const val MINUTES_PER_HOUR = 60
const val MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND
const val MILLIS_PER_HOUR = MINUTES_PER_HOUR * 60 * MILLIS_PER_SECOND
const val MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR

/**
 * Timestamps are in seconds; for example, 1,700 seconds gives 1,700,000 ms.
 */
fun toMillis(seconds: Long): Long {
    return seconds * MILLIS_PER_SECOND
}

/**
 * Integer division truncates, so 1,999 ms gives 1 second.
 */
fun toSeconds(millis: Long): Long {
    return millis / MILLIS_PER_SECOND
}

fun getAgeMillis(timestamp: Long): Long {
    return (System.currentTimeMillis() - toMillis(timestamp)).coerceAtLeast(0L)
}

fun formatTimestamp(timestamp: Long, context: Context, showTime: Boolean): String {
    val flags = DateUtils.FORMAT_SHOW_DATE or
        (if (showTime) DateUtils.FORMAT_SHOW_TIME else 0)
    return DateUtils.formatDateTime(context, toMillis(timestamp), flags)
}

/** Returns a relative time string, for example '15 min. ago', or 'just now' if the given date is less than 60 seconds from now. */
fun getRelativeTimeLong(timestamp: Long, context: Context): String {

    val age = getAgeMillis(timestamp)
    // The thresholds rise in order. An age of 90 s is under two minutes and gives the one-minute
    // string; an age of 150 minutes gives 2 hours, because toHours truncates.
    if (age < MILLIS_PER_MINUTE) {
        return context.getString(R.string.just_now)
    }
    if (age < MILLIS_PER_MINUTE * 2) {
        return context.getString(R.string._1_minute_ago)
    }
    if (age < MILLIS_PER_HOUR) {
        return context.getString(R.string.n_minutes_ago_format, TimeUnit.MILLISECONDS.toMinutes(age))
    }
    if (age < MILLIS_PER_HOUR * 2) {
        return context.getString(R.string._1_hour_ago)
    }
    if (age < MILLIS_PER_DAY) {
        return context.getString(R.string.n_hours_ago_format, TimeUnit.MILLISECONDS.toHours(age))
    }
    // An age between one and two days reads as yesterday; beyond that, whole days are truncated,
    // so 3.5 days gives 3.
    return if (age < MILLIS_PER_DAY * 2) {
        context.getString(R.string.yesterday)
    } else context.getString(R.string.n_days_ago_format, TimeUnit.MILLISECONDS.toDays(age))
}

/** Shorter format for relative time for timestamp. context is needed for localization.
 */
fun getRelativeTimeShort(timestamp: Long, context: Context): String {
    val age = getAgeMillis(timestamp)
    if (age < MILLIS_PER_MINUTE) {
        return context.getString(R.string.just_now)
    }
    if (age < MILLIS_PER_MINUTE * 2) {
        return context.getString(R.string._1_min)
    }
    if (age < MILLIS_PER_HOUR) {
        return context.getString(R.string.n_mins_format, TimeUnit.MILLISECONDS.toMinutes(age))
    }
    if (age < MILLIS_PER_HOUR * 2) {
        return context.getString(R.string._1_hour)
    }
    if (age < MILLIS_PER_DAY) {
        return context.getString(R.string.n_hours_format, TimeUnit.MILLISECONDS.toHours(age))
    }
    return if (age < MILLIS_PER_DAY * 2) {
        context.getString(R.string.yesterday)
    } else context.getString(R.string.n_days_format, TimeUnit.MILLISECONDS.toDays(age))
}

/** Returns a compact relative time string, for example '15m'. */
fun getRelativeTimeCompact(timestamp: Long, context: Context): String {
    // There is no just-now step here, so an age under a minute, including a future timestamp,
    // formats as 0 minutes.
    val age = getAgeMillis(timestamp)
    if (age < MILLIS_PER_HOUR) {
        return context.getString(R.string.n_m_format, TimeUnit.MILLISECONDS.toMinutes(age))
    }
    return if (age < MILLIS_PER_DAY) {
        context.getString(R.string.n_h_format, TimeUnit.MILLISECONDS.toHours(age))
    } else context.getString(R.string.n_d_format, TimeUnit.MILLISECONDS.toDays(age))
}

/**
 * An age of exactly seven days still gets a relative form, because the test is strictly greater
 * than seven days.
 */
fun getRelativeTime(timestamp: Long, context: Context, useShortStrings: Boolean = true): String {
    // If > 7 days, return the formatted date.
    return if (getAgeMillis(timestamp) > MILLIS_PER_DAY * 7) {
        formatTimestamp(timestamp, context, false)
    } else if (useShortStrings) {
        getRelativeTimeCompact(timestamp, context)
    } else {
        getRelativeTimeLong(timestamp, context)
    }
}
