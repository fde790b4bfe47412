/*
 * Builds and shows a bottom-sheet dialog that holds an EduSheetView with a title, an optional
 * description and up to two action buttons. The constructor is private, so a builder comes only
 * from createFromResources or createFromText, which fill the texts and set the dialog's content
 * and flags. The chained set methods then set up the buttons, and show() displays the dialog. Each
 * button click dismisses the dialog before it runs its callback.
 */
package flipboard.gui

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.annotation.StringRes
import util.getStringOrNull
import app.util2.setTextOrHide

/**
 * The activity is kept so string resources can be resolved and isFinishing can be checked before
 * showing.
 */
class EduSheetBuilder private constructor(private val activity: Activity) {
    private val dialog = SwipeDismissBottomSheetDialog(activity)
    private val eduSheetView = EduSheetView(activity)

    /**
     * Passes the dialog's dismissal to onDismiss and returns this so calls can be chained.
     */
    fun setOnDismissListener(onDismiss: () -> Unit): EduSheetBuilder {
        dialog.setOnDismissListener { onDismiss() }
        return this
    }

    /**
     * Resolves the title from resources and delegates. The default no-op callback still closes the
     * sheet on click.
     */
    fun setPrimaryAction(@StringRes titleResId: Int, onPrimaryActionClick: () -> Unit = {}): EduSheetBuilder {
        return setPrimaryActionText(activity.getString(titleResId), onPrimaryActionClick)
    }

    /**
     * Calling this again replaces the button's text and click handler instead of adding a second
     * handler.
     */
    fun setPrimaryActionText(actionPrimaryText: CharSequence, onPrimaryActionClick: () -> Unit): EduSheetBuilder {
        eduSheetView.actionButtonPrimary.visibility = View.VISIBLE
        eduSheetView.actionButtonPrimary.setText(actionPrimaryText)
        eduSheetView.actionButtonPrimary.setOnClickListener {
            // The dialog is dismissed first and the caller's callback runs afterwards.
            dialog.dismiss()
            onPrimaryActionClick()
        }
        return this
    }

    fun setSecondaryAction(@StringRes titleResId: Int, onSecondaryActionClick: () -> Unit = {}): EduSheetBuilder {
        return setSecondaryActionText(activity.getString(titleResId), onSecondaryActionClick)
    }

    /**
     * Unlike setPrimaryActionText, the callback here defaults to a no-op.
     */
    fun setSecondaryActionText(actionSecondaryText: CharSequence, onSecondaryActionClick: () -> Unit = {}): EduSheetBuilder {
        eduSheetView.actionButtonSecondary.visibility = View.VISIBLE
        eduSheetView.actionButtonSecondary.setText(actionSecondaryText)
        eduSheetView.actionButtonSecondary.setOnClickListener {
            dialog.dismiss()
            onSecondaryActionClick()
        }
        return this
    }

    /**
     * Does nothing once the activity is finishing, so a late call is ignored rather than showing a
     * dialog on a closing screen.
     */
    fun show() {
        if (!activity.isFinishing) {
            dialog.show()
        }
    }

    companion object {
        /**
         * Resolves the title with getString and the description with getStringOrNull, passing the
         * default id 0 straight through, then delegates to createFromText.
         */
        fun createFromResources(
                activity: Activity,
                @StringRes titleResId: Int,
                @StringRes descriptionResId: Int = 0,
                swipeDismissable: Boolean = true,
                cancelable: Boolean = true,
                enableClickableLinks: Boolean = false): EduSheetBuilder {
            return createFromText(
                    activity,
                    activity.getString(titleResId),
                    activity.getStringOrNull(descriptionResId),
                    swipeDismissable,
                    cancelable,
                    enableClickableLinks)
        }

        fun createFromText(
                activity: Activity,
                titleText: CharSequence,
                descriptionText: CharSequence? = null,
                swipeDismissable: Boolean = true,
                cancelable: Boolean = true,
                enableClickableLinks: Boolean = false): EduSheetBuilder {
            // The texts and link handling are applied to the view before it becomes the dialog's
            // content. The swipe and cancel flags are then set on the dialog.
            return EduSheetBuilder(activity).also {
                it.eduSheetView.titleTextView.setTextOrHide(titleText)
                it.eduSheetView.descriptionTextView.setTextOrHide(descriptionText)
                if (enableClickableLinks) {
                    // LinkMovementMethod lets link spans in the description respond to taps. The
                    // title never gets it.
                    it.eduSheetView.descriptionTextView.movementMethod = LinkMovementMethod.getInstance()
                }
                it.dialog.setContentView(it.eduSheetView)
                it.dialog.setSwipeDismissable(swipeDismissable)
                it.dialog.setCancelable(cancelable)
            }
        }
    }
}
