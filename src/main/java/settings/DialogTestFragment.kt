/*
 * Builds a test screen of preference rows, each of which opens a dialog so that titles, messages,
 * buttons and choice lists can be checked in combination. The first category opens an edit text
 * dialog whose positive button closes it only once the validator accepts the text. Each call to
 * addDialogTests adds nine categories, one per title and message pairing. Each category holds
 * seven rows, one per non-empty set of the three buttons, so the five calls give 45 dialog
 * categories. Every dialog row ends in showDialog, which builds either an AlertDialogFragment or a
 * MaterialAlertDialogBuilder dialog.
 */
package settings

import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.util2.DisplayUtils
import dialogs.AlertDialogFragment
import dialogs.DialogCallbacks
import dialogs.EditTextDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import messages.AppLogger
import com.rengwuxian.materialedittext.validation.METValidator as TextValidator
import ads.DialogFactory

/**
 * Holds no fields; every row listener builds a new dialog on each click from the arguments it
 * captured.
 */
class DialogTestFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(icicle: Bundle?, rootKey: String?) {
        val context = requireContext()
        preferenceManager.sharedPreferencesName = "flipboard_settings"

        val screen = preferenceManager.createPreferenceScreen(context)

        PreferenceCategory(context).apply {
            title = "Test validate edit text"
            isIconSpaceReserved = false
            screen.addPreference(this)

            Preference(context).apply {
                title = "Dialog with edit text"
                isIconSpaceReserved = false
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference: Preference ->
                    showEditTextDialog(activity as FlipboardActivity)
                    true
                }
                this@apply.also { addPreference(it) }
            }
        }
        // Fragment mode is only paired with no choices or single choices; multiple choices are
        // exercised only in builder mode.
        addDialogTests(context, screen, "No choices", null, null, false)
        addDialogTests(context, screen, "Single choice", ChoiceData.getChoices(), null, false)
        addDialogTests(context, screen, "Multiple choice", null, ChoiceData.getChoices(), false)
        addDialogTests(context, screen, "Dialog fragment with no choices", null, null, true)
        addDialogTests(context, screen, "Dialog fragment with single choices", ChoiceData.getChoices(), null, true)
        setPreferenceScreen(screen)
    }

    /**
     * Adds the nine short, long and missing title and message pairings under one suffix, all with
     * the same choices and mode. For example, the suffix Single choice gives categories such as
     * Dialog with short title and no message: Single choice.
     */
    private fun addDialogTests(
        context: Context,
        screen: PreferenceScreen,
        categoryTitleSuffix: String,
        singleChoices: Array<String>?,
        multipleChoices: Array<String>?,
        isFragment: Boolean,
    ) {
        addDialogPreference(
            context,
            screen,
            categoryTitle = "Dialog with short title and no message: $categoryTitleSuffix",
            isFragment = isFragment,
            dialogTitle = "This title is short",
            dialogMessage = null,
            singleChoices,
            multipleChoices,
        )
        addDialogPreference(
            context,
            screen,
            categoryTitle = "Dialog with short title and short message: $categoryTitleSuffix",
            isFragment = isFragment,
            dialogTitle = "This title is short",
            dialogMessage = "This message is short",
            singleChoices,
            multipleChoices,
        )
        addDialogPreference(
            context,
            screen,
            categoryTitle = "Dialog with short title and long message: $categoryTitleSuffix",
            isFragment = isFragment,
            dialogTitle = "This title is short",
            dialogMessage = "This message is long ".repeat(15),
            singleChoices = singleChoices,
            multipleChoices = multipleChoices,
        )
        addDialogPreference(
            context,
            screen,
            categoryTitle = "Dialog with no title and short message: $categoryTitleSuffix",
            isFragment = isFragment,
            dialogTitle = null,
            dialogMessage = "This message is short",
            singleChoices,
            multipleChoices,
        )
        addDialogPreference(
            context,
            screen,
            categoryTitle = "Dialog with no title and long message: $categoryTitleSuffix",
            isFragment = isFragment,
            dialogTitle = null,
            dialogMessage = "This message is long ".repeat(15),
            singleChoices,
            multipleChoices,
        )
        addDialogPreference(
            context,
            screen,
            categoryTitle = "Dialog with no title and no message: $categoryTitleSuffix",
            isFragment = isFragment,
            dialogTitle = null,
            dialogMessage = null,
            singleChoices,
            multipleChoices,
        )
        addDialogPreference(
            context,
            screen,
            categoryTitle = "Dialog with long title and short message: $categoryTitleSuffix",
            isFragment = isFragment,
            dialogTitle = "This title is long, " + "it's for sure longer than the short title. Including this count",
            dialogMessage = "This message is short",
            singleChoices,
            multipleChoices,
        )
        addDialogPreference(
            context,
            screen,
            categoryTitle = "Dialog with long title and long message: $categoryTitleSuffix",
            isFragment = isFragment,
            dialogTitle = "This title is long, " + "it's for sure longer than the short title. Including this count",
            dialogMessage = "This message is long ".repeat(15),
            singleChoices,
            multipleChoices,
        )
        addDialogPreference(
            context,
            screen,
            categoryTitle = "Dialog with long title and no message: $categoryTitleSuffix",
            isFragment = isFragment,
            dialogTitle = "This title is long, " + "it's for sure longer than the short title. Including this count",
            dialogMessage = null,
            singleChoices,
            multipleChoices,
        )
    }

    /**
     * Adds one category titled categoryTitle with seven rows, one per non-empty mix of the
     * positive, negative and neutral buttons. The button texts are fixed, and only the ones passed
     * as non-null appear in the dialog.
     */
    private fun addDialogPreference(
        context: Context,
        screen: PreferenceScreen,
        categoryTitle: String,
        isFragment: Boolean,
        dialogTitle: String?,
        dialogMessage: String?,
        singleChoices: Array<String>?,
        multipleChoices: Array<String>?,
    ) {
        PreferenceCategory(context).apply {
            title = categoryTitle
            isIconSpaceReserved = false
            screen.addPreference(this)

            Preference(context).apply {
                title = "Dialog with positive button"
                isIconSpaceReserved = false
                // The arguments after the message are positive, negative and neutral text in that
                // order; null leaves that button out.
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference: Preference ->
                    showDialog(
                        context, isFragment, dialogTitle, dialogMessage,
                        "Positive", null, null, singleChoices, multipleChoices,
                    )
                    true
                }
                this@apply.also { addPreference(it) }
            }
            Preference(context).apply {
                title = "Dialog with negative button"
                isIconSpaceReserved = false
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference: Preference ->
                    showDialog(
                        context, isFragment, dialogTitle, dialogMessage,
                        null, "Negative", null, singleChoices, multipleChoices,
                    )
                    true
                }
                this@apply.also { addPreference(it) }
            }
            Preference(context).apply {
                title = "Dialog with Neutral button"
                isIconSpaceReserved = false
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference: Preference ->
                    showDialog(
                        context, isFragment, dialogTitle, dialogMessage,
                        null, null, "Neutral", singleChoices, multipleChoices,
                    )
                    true
                }
                this@apply.also { addPreference(it) }
            }
            Preference(context).apply {
                title = "Dialog with positive and negative"
                isIconSpaceReserved = false
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference: Preference ->
                    showDialog(
                        context, isFragment, dialogTitle, dialogMessage,
                        "Positive", "Negative", null, singleChoices, multipleChoices,
                    )
                    true
                }
                this@apply.also { addPreference(it) }
            }
            Preference(context).apply {
                title = "Dialog with positive and neutral"
                isIconSpaceReserved = false
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference: Preference ->
                    showDialog(
                        context, isFragment, dialogTitle, dialogMessage,
                        "Positive", null, "Neutral", singleChoices, multipleChoices,
                    )
                    true
                }
                this@apply.also { addPreference(it) }
            }
            Preference(context).apply {
                title = "Dialog with Negative and neutral"
                isIconSpaceReserved = false
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference: Preference ->
                    showDialog(
                        context, isFragment, dialogTitle, dialogMessage,
                        null, "Negative", "Neutral", singleChoices, multipleChoices,
                    )
                    true
                }
                this@apply.also { addPreference(it) }
            }
            Preference(context).apply {
                title = "Dialog with three buttons"
                isIconSpaceReserved = false
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference: Preference ->
                    showDialog(
                        context, isFragment, dialogTitle, dialogMessage,
                        "Positive", "Negative", "Neutral", singleChoices, multipleChoices,
                    )
                    true
                }
                this@apply.also { addPreference(it) }
            }
        }
    }

    /**
     * Sets only the non-null parts, so a null title, message or button text leaves that part off
     * the dialog. With isFragment set, the dialog is an AlertDialogFragment shown through the
     * parent fragment manager with no tag. Otherwise it is built and shown directly on the given
     * context.
     */
    private fun showDialog(
        context: Context, isFragment: Boolean,
        title: String?, message: String?,
        positiveButtonText: String?,
        negativeButtonText: String?,
        neutralButtonText: String?,
        singleChoices: Array<String>?,
        multipleChoices: Array<String>?,
    ) {
        if (isFragment) {
            AlertDialogFragment().apply {
                if (title != null) {
                    setTitle(title)
                }
                if (message != null) {
                    setMessage(message)
                }
                if (positiveButtonText != null) {
                    setPositiveButtonText(positiveButtonText)
                }
                if (negativeButtonText != null) {
                    setNegativeButtonText(negativeButtonText)
                }
                if (neutralButtonText != null) {
                    setNeutralButtonText(neutralButtonText)
                }
                if (singleChoices != null) {
                    // Starts with the first item, index 0, checked. This path has no multiple
                    // choice setup, so multipleChoices has no effect here.
                    setSingleChoiceItems(singleChoices, 0)
                }
            }.show(parentFragmentManager, null)
        } else {
            AlertDialogBuilder(context).apply {
                if (title != null) {
                    // The title goes through DialogFactory.applyTitle instead of the builder's own
                    // setTitle.
                    DialogFactory.applyTitle(this, title)
                }
                if (message != null) {
                    setMessage(message)
                }
                if (positiveButtonText != null) {
                    // A null listener still closes the dialog when the button is pressed, because
                    // AlertDialog dismisses after a button click.
                    setPositiveButton(positiveButtonText, null)
                }
                if (negativeButtonText != null) {
                    setNegativeButton(negativeButtonText, null)
                }
                if (neutralButtonText != null) {
                    setNeutralButton(neutralButtonText, null)
                }
                if (singleChoices != null) {
                    // Index 0 starts checked. Selection changes go to an empty handler, so the
                    // chosen item is never read back.
                    setSingleChoiceItems(singleChoices, 0) { di, which -> ignoreSingleChoice(di, which) }
                }
                if (multipleChoices != null) {
                    // Every item starts unchecked: each choice maps to false, one flag per item,
                    // so three choices give false, false, false.
                    setMultiChoiceItems(multipleChoices, multipleChoices.map { false }.toBooleanArray()) { di, which, isChecked ->
                        ignoreMultiChoice(di, which, isChecked)
                    }
                }
            }.show()
        }
    }

    /**
     * Does nothing; the dialog tracks its own checked item, so the test keeps no selection state.
     */
    private fun ignoreSingleChoice(dialog: DialogInterface, which: Int) {
    }

    private fun ignoreMultiChoice(dialog: DialogInterface, which: Int, isChecked: Boolean) {
    }

    /**
     * Sets up an EditTextDialogFragment with sentence capitalisation, multiple lines and no
     * suggestions, a 140-character limit with a visible counter, and a hint. It then adds
     * ShortTextValidator, which onPositive applies through editText.validate.
     */
    private fun showEditTextDialog(activity: FlipboardActivity) {
        val builder = EditTextDialogFragment()
        builder.setInputType(
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        )
        builder.setMaxCharacters(140)
        builder.setCounterEnabled(true)
        builder.setHint("This is a test")
        builder.validators.add(ShortTextValidator())
        showEditDialog(builder, activity)
    }

    /**
     * Adds the title, the OK and cancel buttons and the callbacks, then shows the dialog under the
     * tag edit_dialog. Touching outside is set not to cancel it. The callbacks object keeps a
     * reference to this same fragment so it can reach the edit text.
     */
    private fun showEditDialog(builder: EditTextDialogFragment, activity: FlipboardActivity) {
        builder.setTitle("This is a test")
        builder.setCancelOnTouchOutside(false)
        builder.setPositiveButton(R.string.ok_button)
        builder.setNegativeButton(R.string.cancel_button)
        builder.setCallback(TestDialogCallbacks(builder))
        builder.show(activity, "edit_dialog")
    }

    /**
     * Accepts text that is not empty and shorter than 140 characters, so lengths from 1 to 139
     * pass, while an empty field or exactly 140 characters fails.
     */
    class ShortTextValidator : TextValidator("") {
        override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
            return !isEmpty && text.length < 140
        }
    }

    /**
     * Holds the EditTextDialogFragment it was made for, because the callbacks receive only a
     * DialogFragment and need that fragment's editText.
     */
    class TestDialogCallbacks(
        private val builder: EditTextDialogFragment,
    ) : DialogCallbacks() {
        /**
         * Only a text that passes validation dismisses the dialog here. A failing text instead
         * starts DisplayUtils' invalid-input animator on the field, and a null edit text does
         * nothing.
         */
        override fun onPositive(dialog: DialogFragment) {
            val editText = builder.editText
            if (editText != null) {
                if (editText.validate()) {
                    dialog.dismiss()
                } else {
                    DisplayUtils.invalidInputAnimator(editText).start()
                }
            }
        }

        /**
         * Closes without validating the text.
         */
        override fun onNegative(dialog: DialogFragment) {
            dialog.dismiss()
        }

        /**
         * Logs the dialog's view once the dialog starts; a fragment with no view logs nothing.
         */
        override fun onDialogStarted(dialog: DialogFragment) {
            dialog.view?.apply {
                AppLogger.logView(this)
            }
        }
    }
}
