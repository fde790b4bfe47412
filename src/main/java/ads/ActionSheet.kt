package ads

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.core.R
import flipboard.gui.getContextDimen
import app.util2.getColorCompat
import app.util2.resolveAttrData
import util.setImageOrHide
import app.util2.setTextOrHide

/**
 * Provides a builder interface for displaying an action sheet of select options.
 */
class ActionSheet(private val context: Context) {
    private val dividerThickness = context.getContextDimen(R.dimen.item_divider_thickness)
    /**
     * Read through the accessor on each use, not cached as an Int.
     */
    private val dividerHeight get() = dividerThickness.value
    private val overflowSpacing = context.getContextDimen(R.dimen.item_space_overflow)
    private val dividerMargin get() = overflowSpacing.value

    private val textColorPrimary = context.resolveAttrData(R.attr.textPrimary)
    private val textColorSecondary = context.resolveAttrData(R.attr.textSecondary)
    private val dividerColor = context.resolveAttrData(R.attr.dividerDefault)

    private val sheet = BottomSheetDialog(context)

    /**
     * Inflated with no parent; the view is attached to the dialog only when show() is called.
     */
    private val contentView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_content_view, null) as ViewGroup
    private val itemContainer = contentView.findViewById<ViewGroup>(R.id.bottom_sheet_content_view)!!
    private val doneButton = contentView.findViewById<View>(R.id.bottom_sheet_done_button)!!

    /**
     * Counts the items that make the sheet showable: actions, custom views and the busy indicator.
     * Dividers and headers are not counted.
     */
    private var actionCount = 0

    private var loadingView: BusyIndicatorView? = null

    /**
     * Adds an action to the bottom sheet.
     * @param title Title text; blank titles add nothing.
     * @param subtitle Optional subtitle to display below the title.
     * @param titleColor Color to use for the title.
     * @param subtitleColor Color to use for the subtitle.
     * @param iconDrawable Icon to display or null to not show one.
     * @param iconColor Color used to tint the icon.
     * @param iconImageUrl If provided, shows an avatar for this URL.
     * @param selected  Does a little check mark icon to indicate the value
     * @param trailingIcon Suffix drawable for the [titleView] - expected to have the size set for the drawable.
     * @param dismissOnClick Whether the sheet is dismissed after the action is clicked.
     * @param onClick Called when the action is clicked on - pass in the [ActionListItemHolder] for the view holder that would allow access to the views.
     * @return The ActionSheet for chaining calls.
     */
    fun addAction(
        title: CharSequence,
        subtitle: CharSequence? = null,
        @ColorInt titleColor: Int = textColorPrimary,
        @ColorInt subtitleColor: Int = textColorPrimary,
        iconDrawable: Drawable? = null,
        @ColorInt iconColor: Int = textColorSecondary,
        iconImageUrl: String? = null,
        selected: Boolean = false,
        trailingIcon: Drawable? = null,
        dismissOnClick: Boolean = true,
        onClick: ActionListItemHolder.() -> Unit,
    ): ActionSheet {
        // A blank title adds nothing and leaves the count unchanged, but still returns this so
        // chaining keeps working.
        if (title.isNotBlank()) {
            val holder = ActionListItemHolder(itemContainer)

            // The listener runs before dismissal, so it still sees the sheet open.
            holder.rootView.setOnClickListener {
                onClick(holder)
                if (dismissOnClick) dismiss()
            }

            holder.titleView.text = title
            holder.titleView.setTextColor(titleColor)

            holder.descriptionView.setTextOrHide(subtitle)
            holder.descriptionView.setTextColor(subtitleColor)
            trailingIcon?.let {
                // setCompoundDrawables uses the drawable's existing bounds, so a trailing icon
                // without bounds set is not drawn.
                holder.titleView.setCompoundDrawables(null, null, it, null)
                holder.titleView.compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.item_space_small)
            }

            holder.iconView.setImageOrHide(iconDrawable)
            // The tint is applied even when there is no icon and the view is hidden.
            holder.iconView.setColorFilter(iconColor)

            if (iconImageUrl != null) {
                holder.badgeView.setBadgeUrl(iconImageUrl)
                holder.badgeView.visibility = View.VISIBLE
            } else {
                // Visibility is set in both branches, so the holder never relies on a layout
                // default.
                holder.badgeView.visibility = View.GONE
            }

            holder.selectedIconView.visibility = if (selected) View.VISIBLE else View.GONE

            // Items appear in the order they are added.
            itemContainer.addView(holder.rootView)

            actionCount++
        }

        return this
    }

    /**
     * Adds an action to the bottom sheet.
     * @param labelRes String resource to use for the title.
     * @param subtitleRes String resource to use for the subtitle.
     * @param titleColorRes Color resource to use for the title.
     * @param subtitleColorRes Color resource to use for the subtitle.
     * @param iconDrawableRes Drawable resource to use for the icon.
     * @param iconColorRes Color resource to use to tint the icon.
     * @param badgeUrl If provided, shows an avatar for this URL.
     * @param selected  Does a little check mark icon to indicate the value
     * @param onClick Called when the action is clicked on - pass in the [ActionListItemHolder] for the view holder that would allow access to the views.
     * @return The ActionSheet for chaining calls. Does nothing when title is 0.
     */
    fun addActionFromRes(
        @StringRes labelRes: Int,
        @StringRes subtitleRes: Int = 0,
        @ColorRes titleColorRes: Int = 0,
        @ColorRes subtitleColorRes: Int = 0,
        @DrawableRes iconDrawableRes: Int = 0,
        @ColorRes iconColorRes: Int = 0,
        badgeUrl: String? = null,
        selected: Boolean = false,
        trailingIcon: Drawable? = null,
        dismissOnClick: Boolean = true,
        onClick: ActionListItemHolder.() -> Unit,
    ) = if (labelRes != 0) {
        // A resource id of 0 is never valid on Android, so here it means "use the default".
        val titleColor = if (titleColorRes != 0) getColorCompat(context, titleColorRes) else textColorPrimary
        val subtitleColor = if (subtitleColorRes != 0) getColorCompat(context, subtitleColorRes) else textColorPrimary
        val icon = if (iconDrawableRes != 0) ContextCompat.getDrawable(context, iconDrawableRes) else null
        val iconColor = if (iconColorRes != 0) getColorCompat(context, iconColorRes) else textColorSecondary
        addAction(
            context.getString(labelRes),
            if (subtitleRes != 0) context.getString(subtitleRes) else null,
            titleColor, subtitleColor, icon, iconColor, badgeUrl, selected, trailingIcon, dismissOnClick, onClick,
        )
    } else {
        // A labelRes of 0 adds nothing and returns the sheet unchanged.
        this
    }

    /**
     * Adds a divider to the action sheet. The divider will span the full width of the content view.
     * @param dividerColorResId Color resource for the divider.
     */
    fun addDivider(@ColorRes dividerColorResId: Int = 0): ActionSheet {
        val dividerView = View(context)
        dividerView.setBackgroundColor(if (dividerColorResId != 0) getColorCompat(context, dividerColorResId) else dividerColor)

        // Full width less equal margins on both sides, with the height taken from the divider
        // thickness dimension.
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight)
        params.leftMargin = dividerMargin
        params.rightMargin = dividerMargin
        itemContainer.addView(dividerView, params)

        return this
    }

    fun addView(view: View): ActionSheet {
        itemContainer.addView(view)
        // Custom views count as actions, so a sheet holding only custom views can still be shown.
        actionCount++
        return this
    }

    /**
     * Adds a header to the action sheet.
     */
    fun addHeader(headerText: CharSequence): ActionSheet {
        // Inflated with the container as parent so layout params match, then added by hand. The
        // layout root must be a TextView or the cast throws.
        LayoutInflater.from(context).inflate(R.layout.action_list_header, itemContainer, false).also {
            (it as TextView).text = headerText
            itemContainer.addView(it)
        }

        return this
    }

    /**
     * Adds an info header from a string resource to the action sheet.
     */
    fun addHeaderRes(@StringRes stringResId: Int) = addInfoHeader(itemContainer.context.getString(stringResId))

    /**
     * Adds an info header to the action sheet.
     */
    fun addInfoHeader(headerText: CharSequence): ActionSheet {
        LayoutInflater.from(context).inflate(R.layout.action_list_info_header, itemContainer, false).also {
            (it as TextView).text = headerText
            itemContainer.addView(it)
        }

        return this
    }

    fun dismiss() = sheet.dismiss()

    /**
     * @return The inflated layout, laid out for the action list but not added to it.
     */
    fun inflateLayout(@LayoutRes layoutResId: Int): View {
        // Layout params come from the container, but the caller must add the view, for example via
        // addView.
        return LayoutInflater.from(context).inflate(layoutResId, itemContainer, false)
    }

    /**
     * Inflates the layout and adds it to the sheet as content; returns the view so the caller can
     * wire it up.
     */
    fun inflateContent(@LayoutRes layoutResId: Int): View = inflateLayout(layoutResId).also { addView(it) }

    /**
     * Shows or hides the busy indicator view.
     * @param showLoading Show or hide the busy indicator.
     */
    fun setLoading(showLoading: Boolean): ActionSheet {
        // Repeating the current state does nothing, so actionCount changes by at most one per
        // toggle.
        if (showLoading && loadingView == null) {
            loadingView = BusyIndicatorView(context)
            itemContainer.addView(loadingView)
            actionCount++
        } else if (!showLoading && loadingView != null) {
            itemContainer.removeView(loadingView)
            actionCount--
            loadingView = null
        }

        return this
    }

    fun setOnCancelListener(onCancelListener: DialogInterface.OnCancelListener) = sheet.setOnCancelListener(onCancelListener)

    /**
     * Set a listener to be invoked when the bottom sheet is dismissed.
     * @param onDismissListener Listener to attach to the bottom sheet.
     */
    fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener) = sheet.setOnDismissListener(onDismissListener)

    /**
     * Shows the bottom sheet and all of the action items.
     */
    fun show() {
        // With nothing countable added, a non-fatal error is reported and the sheet is not shown
        // at all.
        if (actionCount < 1) {
            CrashReporter.reportNonFatal(IllegalStateException("Must add at least one action."), "Displaying action sheet with zero actions")
            return
        }

        // The content is attached only here, so every item added before this call is included.
        sheet.setContentView(contentView)
        sheet.show()
    }

    /**
     * Set a listener to be invoked when the confirm button is clicked.
     * @param onConfirmClickListener Listener to attach to the confirm button.
     */
    fun setConfirmButton(onConfirmClickListener: View.OnClickListener) {
        doneButton.visibility = View.VISIBLE
        doneButton.setOnClickListener(onConfirmClickListener)
        // Replaces any show listener set earlier on this sheet.
        sheet.setOnShowListener {
            // Open the sheet fully expanded
            sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    companion object {
        fun create(context: Context): ActionSheet {
            // Same as calling the constructor directly.
            return ActionSheet(context)
        }
    }
}
