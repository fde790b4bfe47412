/*
 * A lock-icon text view that opens a hint popover when tapped and can also open it by itself once.
 * isOverlay picks white text on a dark gray tint or the theme's text and surface colours, and
 * useSmallVariant picks the icon and text size. showHintIfNeeded opens the popup only while the
 * view is visible and a stored settings flag is still true. Every popup, whether opened by a tap
 * or automatically, first sets that flag to false, so later showHintIfNeeded calls do nothing.
 * Only tap-opened popups log a usage event.
 */
package flipboard.gui.component

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import flipboard.core.R
import flipboard.gui.PopoverWindow
import flipboard.service.PreferencesStore
import flipboard.toolbox.usage.UsageEvent
import app.util2.getColorCompat
import app.util2.getDrawableCompat
import app.util2.resolveAttrData

/**
 * A View which displays the lock icon and text. Used for indicating that paywalls exist on this item.
 */
class PaywallIndicatorView(
    context: Context,
    attrs: AttributeSet?
) : AppCompatTextView(context, attrs) {
    /**
     * These are read on first use by the useSmallVariant setter; icon sizes are whole pixels for
     * setBounds, and text sizes stay floats that are applied in px units.
     */
    private val iconSizeRegular: Int by lazy { context.resources.getDimensionPixelSize(R.dimen.paywall_indicator_icon_size) }
    private val iconSizeSmall: Int by lazy { context.resources.getDimensionPixelSize(R.dimen.paywall_indicator_icon_size_small) }
    private val textSizeRegular: Float by lazy { context.resources.getDimension(R.dimen.paywall_indicator_text_size) }
    private val textSizeSmall: Float by lazy { context.resources.getDimension(R.dimen.paywall_indicator_text_size_small) }

    /** Uses white text on a dark background when shown as an overlay. */
    var isOverlay: Boolean = false
        set(value) {
            field = value
            // One colour drives both the text and the icon tint, so the lock always matches the
            // text.
            val textColor = if (value) getColorCompat(context, R.color.white) else context.resolveAttrData(R.attr.textPrimary)
            setTextColor(textColor)
            TextViewCompat.setCompoundDrawableTintList(this, ColorStateList.valueOf(textColor))
            val backgroundColor = if (value) getColorCompat(context, R.color.gray_dark) else context.resolveAttrData(R.attr.surfaceTertiary)
            ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(backgroundColor))
        }

    /**
     * A tap always opens the dismissible popup in its normal style.
     */
    init {
        setOnClickListener {
            showHintPopup(false)
        }
    }

    /**
     * Kotlin does not run a custom setter for the initial value, so until this is assigned no lock
     * icon is attached and the text keeps its XML size.
     */
    var useSmallVariant: Boolean = false
        set(value) {
            field = value
            // setCompoundDrawablesRelative draws with the drawable's own bounds, so setBounds is
            // required; default bounds are zero-sized.
            val icon = getDrawableCompat(context, R.drawable.ic_paywall_lock)
            val iconSize = if (value) iconSizeSmall else iconSizeRegular
            icon.setBounds(0, 0, iconSize, iconSize)
            setCompoundDrawablesRelative(icon, null, null, null)
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                if (value) textSizeSmall else textSizeRegular
            )
        }

    fun showHintIfNeeded() {
        // The preference defaults to true, so the first call on a visible view shows the hint.
        if (visibility == View.VISIBLE && PreferencesStore.getSettingsPreferences().getBoolean(PREF_KEY_AUTO_SHOW_PAYWALL_INDICATOR_HINT, true)) {
            showHintPopup(true)
        }
    }

    private fun showHintPopup(isAutoPopup: Boolean) {
        // The flag is cleared for tapped popups too, so tapping first also stops the automatic
        // hint.
        PreferencesStore.getSettingsPreferences().edit().putBoolean(PREF_KEY_AUTO_SHOW_PAYWALL_INDICATOR_HINT, false).apply()
        PopoverWindow(
            context,
            this,
            PopoverWindow.Orientation.VERTICAL,
            isAnchorViewTouchable = false,
            hintText = R.string.paywall_indicator_button_hint_text,
            closeText = R.string.hint_dismiss,
            useHintStyle = isAutoPopup
        ).apply {
            // The automatic popup ignores touches on itself and outside it; the tapped one closes
            // on either.
            touchDismissEnabled = !isAutoPopup
            isOutsideTouchable = !isAutoPopup
            show()
        }

        if (!isAutoPopup) {
            UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general).run {
                set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.paywall_indicator)
                submit()
            }
        }
    }

    companion object {
        private const val PREF_KEY_AUTO_SHOW_PAYWALL_INDICATOR_HINT = "pref_key_auto_show_paywall_indicator_hint"
    }
}
