/*
 * Runs a Compose screen for creating or editing a magazine, with a top bar holding close and save,
 * name and description fields, and a privacy switch at the bottom. The companion's createIntent
 * and createEditIntent write intent extras. create reads them back into a GalleNexViewModel taken
 * from the activity's ViewModelProvider. All screen state lives in that view model, so create must
 * set it before renderContent runs. A successful save finishes the activity with RESULT_OK.
 * Closing or going back with unsaved text asks first through a discard dialog.
 */
package gallenex.ui

import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import app.boards.MagazineEventFactory
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import avatar.UserAvatar
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.Presenter
import com.flipboard.composeBridge.PresenterType
import ui.button.flIconButton
import ads.withTitle
import flipboard.galleNex.GalleNexViewModel
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import messages.AppLogger
import app.util.IntentExtras
import app.ui.textview.FontFamilies
import flipboard.core.R as FlipboardR

/**
 * Holds the activity only to finish it, set its result and anchor the discard dialog. The form
 * state itself is kept in the view model, not in this presenter.
 */
class GalleNexPresenter(private val activity: ComponentActivity) : Presenter {

    /**
     * Assigned only inside create. A presenter built straight from the constructor throws
     * UninitializedPropertyAccessException on its first render.
     */
    private lateinit var viewModel: GalleNexViewModel

    @Composable
    override fun renderContent() {
        val backgroundColor = colorResource(id = com.flipboard.ui.core.R.color.surface_secondary)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundColor),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            renderTopBar()

            // weight(1f) gives the form all height the two bars leave free, so the bottom bar
            // stays pinned to the bottom edge however long the form is.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                renderForm()
            }

            renderBottomBar()
        }

        // Enabled when either field holds any character, whitespace included. With both fields
        // empty, back falls through to the activity's normal handling and closes with no prompt.
        BackHandler(
            enabled = viewModel.nameState.text.isNotEmpty() || viewModel.descriptionState.text.isNotEmpty()
        ) {
            showDiscardDialog()
        }
    }

    @Composable
    private fun renderTopBar() {
        val context = LocalContext.current
        // isNotBlank means a name of only spaces keeps the Check button disabled. Close and back
        // still treat that name as unsaved text, because they test isEmpty instead.
        val hasTitle = viewModel.nameState.text.isNotBlank()
        // Holds isSaving. Both buttons read it to disable themselves while the view model's save
        // is in progress.
        val isEditMode = viewModel.isSaving

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Close and save are both disabled while a save runs, so back is the only way out then.
            flIconButton(
                imageVector = Icons.Outlined.Close,
                onClick = {
                    if (viewModel.nameState.text.isEmpty() && viewModel.descriptionState.text.isEmpty()) {
                        // Nothing to lose, so the activity finishes without a prompt and without
                        // calling setResult.
                        activity.finish()
                    } else {
                        showDiscardDialog()
                    }
                },
                enabled = !isEditMode,
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary)
            )

            flIconButton(
                imageVector = Icons.Filled.Check,
                onClick = {
                    viewModel.save { magazine, e ->
                        if (e != null) {
                            AppLogger.showError(context, FlipboardR.string.compose_upload_failed_title)
                        } else if (magazine != null) {
                            // This result intent is how the caller learns which magazine was saved
                            // and whether to add it to home. Renaming either key breaks the link
                            // between the two.
                            val intent = Intent()
                            intent.putExtra("magazine_id", magazine.remoteid)
                            // The flag comes from shouldAddToHome rather than echoing the
                            // add_to_home extra straight back, so the view model decides the
                            // returned value.
                            intent.putExtra("add_to_home", viewModel.shouldAddToHome())
                            activity.setResult(Activity.RESULT_OK, intent)
                            activity.finish()
                        }
                    }
                },
                enabled = hasTitle && !isEditMode,
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary)
            )
        }
    }

    @Composable
    private fun renderForm() {
        val authorDisplayName = viewModel.getAuthorDisplayName()
        // remember keeps the same FocusRequester across recompositions. The key handlers, the IME
        // actions and the LaunchedEffect must all target the node that the modifier attached.
        val titleFocusRequester = remember { FocusRequester() }
        val descriptionFocusRequester = remember { FocusRequester() }
        val keyboardController = LocalSoftwareKeyboardController.current

        LazyColumn(
            modifier = Modifier.fillMaxSize()
        ) {
            // Stable keys give each LazyColumn item a fixed identity, so recomposition does not
            // mix up the state of the two text fields.
            item(key = "nameInput") {
                TextField(
                    value = viewModel.nameState,
                    onValueChange = { viewModel.nameState = it },
                    modifier = Modifier
                        .focusRequester(titleFocusRequester)
                        .onPreviewKeyEvent { event ->
                            // Enter moves on to the description field
                            if (event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                                // Returning true consumes the hardware Enter before the field sees
                                // it. onNext covers the same move when the soft keyboard sends its
                                // Next action.
                                descriptionFocusRequester.requestFocus()
                                true
                            } else {
                                false
                            }
                        },
                    textStyle = FontFamilies.TitleStyles.primary,
                    placeholder = {
                        Text(text = stringResource(id = FlipboardR.string.magazine_name_hint))
                    },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        autoCorrect = false,
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { descriptionFocusRequester.requestFocus() }),
                    singleLine = true,
                    colors = TextFieldDefaults.textFieldColors(
                        textColor = colorResource(id = com.flipboard.ui.core.R.color.surface_primary_reverse_emphasis),
                        backgroundColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent
                    )
                )
            }

            item(key = "descriptionInput") {
                TextField(
                    value = viewModel.descriptionState,
                    onValueChange = { viewModel.descriptionState = it },
                    modifier = Modifier
                        .focusRequester(descriptionFocusRequester)
                        .onPreviewKeyEvent { event ->
                            // Enter closes the keyboard instead of adding a line
                            if (event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                                // The controller can be null, hence the safe call. Enter is still
                                // consumed in that case, so no newline is inserted either way.
                                keyboardController?.hide()
                                true
                            } else {
                                false
                            }
                        },
                    textStyle = FontFamilies.TextStyles.body,
                    placeholder = {
                        Text(text = stringResource(id = FlipboardR.string.magazine_description_hint))
                    },
                    keyboardOptions = KeyboardOptions(
                        autoCorrect = false,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { keyboardController?.hide() }),
                    maxLines = 20,
                    colors = TextFieldDefaults.textFieldColors(
                        textColor = colorResource(id = com.flipboard.ui.core.R.color.surface_primary_reverse_emphasis),
                        backgroundColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent
                    )
                )
            }

            item(key = "userAvatar") {
                Row(modifier = Modifier.padding(horizontal = 16.dp)) {
                    // The name comes from getAuthorDisplayName(false). The byline uses the
                    // no-argument call stored in authorDisplayName, so the two texts can differ.
                    UserAvatar(32.dp, viewModel.getAuthorDisplayName(false), viewModel.getAuthorAvatarUrl())
                }
            }

            item(key = "byLine") {
                // Spacer and Row share one item, so the gap above the byline scrolls together with
                // it.
                Spacer(modifier = Modifier.height(16.dp))
                Row(modifier = Modifier.padding(horizontal = 16.dp)) {
                    // The byline resource is formatted with the author's name, and that same name
                    // is then searched for inside the result.
                    val byline = stringResource(id = FlipboardR.string.toc_magazine_byline, authorDisplayName)
                    // Highlight the author's name inside the byline
                    val start = byline.indexOf(authorDisplayName)
                    // The highlighted range runs from start to start plus the name's length. For
                    // example, if the byline is "by Ann" and the name is "Ann", start is 3 and the
                    // span covers characters 3 to 6.
                    Text(
                        text = AnnotatedString(
                            byline,
                            listOf(
                                AnnotatedString.Range(
                                    SpanStyle(color = colorResource(id = com.flipboard.ui.core.R.color.text_primary)),
                                    start,
                                    authorDisplayName.length + start
                                )
                            )
                        ),
                        color = colorResource(id = com.flipboard.ui.core.R.color.text_tertiary),
                        style = FontFamilies.TextStyles.caption
                    )
                }
            }
        }

        // Keyed on Unit, so it runs once when the form enters composition, putting the cursor in
        // the name field.
        LaunchedEffect(Unit) {
            titleFocusRequester.requestFocus()
        }
    }

    @Composable
    private fun renderBottomBar() {
        Column(modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            // The whole row toggles isPrivate, so tapping the label flips privacy just as the
            // switch does.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { viewModel.isPrivate = !viewModel.isPrivate },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(id = FlipboardR.string.magazine_private),
                    color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                    style = FontFamilies.TextStyles.labelBold
                )
                // Checked state is read from the view model, and onCheckedChange writes straight
                // back to it. This keeps the switch and the clickable row on one value.
                Switch(
                    checked = viewModel.isPrivate,
                    onCheckedChange = { viewModel.isPrivate = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = colorResource(id = FlipboardR.color.brand_red)
                    )
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            Divider(
                modifier = Modifier
                    .fillMaxWidth(),
                thickness = 1.dp
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = stringResource(id = FlipboardR.string.magazine_creation_hint),
                color = colorResource(id = com.flipboard.ui.core.R.color.text_tertiary),
                style = FontFamilies.TextStyles.subtitle
            )
        }
    }

    /**
     * The type Nothing? allows only null, so this presenter never registers a lifecycle observer.
     */
    override val lifecycleObserver: Nothing? = null

    companion object {

        /**
         * Builds the intent for creating a new magazine. A null sectionId is stored as a null
         * extra; create then gets null from getStringExtra and skips the section lookup.
         */
        fun createIntent(context: Context, addToHome: Boolean, navFrom: String, sectionId: String?): Intent {
            return ComposeBridgeActivity
                .createIntent(context, PresenterType.MagazineCreateOrEdit)
                .apply {
                    IntentExtras.putNavFromExtra(this, navFrom)
                    putExtra("add_to_home", addToHome)
                    putExtra("section_id", sectionId)
                }
        }

        /**
         * Builds the intent for editing. It sets no add_to_home extra, so create falls back to
         * false, and its magazine_id extra stops the create-tracking event from firing.
         */
        fun createEditIntent(
            context: Context,
            section: Section,
            magazine: Magazine,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String
        ): Intent {
            return ComposeBridgeActivity
                .createIntent(context, PresenterType.MagazineCreateOrEdit)
                .apply {
                    IntentExtras.putNavFromExtra(this, navFrom)
                    putExtra("section_id", section.sectionId)
                    putExtra("magazine_id", magazine.remoteid)
                    // MethodEventData goes in as a Serializable extra, and create casts it back to
                    // that type.
                    putExtra("nav_method", navMethod)
                }
        }

        /**
         * The view model is set first, because every later step in create writes into it.
         */
        fun create(activity: ComponentActivity, intent: Intent): GalleNexPresenter {
            val presenter = GalleNexPresenter(activity)

            // The ViewModelProvider is scoped to the activity, so this returns the activity's
            // instance, which outlives configuration changes.
            presenter.viewModel = ViewModelProvider(activity).get(GalleNexViewModel::class.java)
            presenter.viewModel.navFrom = IntentExtras.getNavFromExtra(intent)

            intent.getStringExtra("magazine_id")?.let {
                // The lookup can return null. In that case the title and description become empty
                // strings, and isPrivate becomes true.
                val magazine = FlipboardManager.instance.currentUser.findMagazineByRemoteId(it)
                presenter.viewModel.magazine = magazine
                val title = magazine?.title ?: ""
                // TextRange(title.length) puts a collapsed cursor at the end of the text. For a
                // title "Travel", both selection ends are 6.
                presenter.viewModel.nameState = TextFieldValue(title, TextRange(title.length))
                val description = magazine?.description ?: ""
                presenter.viewModel.descriptionState = TextFieldValue(description, TextRange(description.length))
                // Privacy is the inverse of visibility. Visible true gives public; false or null
                // gives private.
                presenter.viewModel.isPrivate = magazine?.isMagazineVisible != true
            }

            intent.getStringExtra("section_id")?.let { sectionId ->
                presenter.viewModel.sectionId = sectionId
                // findSection may return null, in which case sectionId is set but section stays
                // null.
                presenter.viewModel.section = FlipboardManager.instance.currentUser.findSection(sectionId)
            }

            intent.getSerializableExtra("nav_method")?.let {
                // The cast assumes this extra was written as UsageEvent.MethodEventData, as
                // createEditIntent does.
                presenter.viewModel.eventData = it as UsageEvent.MethodEventData
            }

            // Falls back to false when the extra is missing, which is always the case for intents
            // built by createEditIntent.
            presenter.viewModel.addToHome = intent.getBooleanExtra("add_to_home", false)

            // This runs only for presenters built without a "magazine_id" extra, so not for ones
            // opened through createEditIntent. sectionId is null when no "section_id" extra was given.
            if (intent.getStringExtra("magazine_id") == null) {
                // Logs the start of magazine creation with the section id, or null if there is
                // none, along with where the user came from.
                MagazineEventFactory.trackMagazineCreate(
                    presenter.viewModel.sectionId,
                    null,
                    presenter.viewModel.navFrom
                )
            }

            return presenter
        }
    }

    /**
     * The positive button finishes the activity without saving and without setting a result. The
     * negative button does nothing, so the dialog just dismisses and editing continues.
     */
    private fun showDiscardDialog() {
        AlertDialogBuilder(activity)
            .withTitle(FlipboardR.string.magazine_editing_discard_changes_prompt)
            .setMessage(FlipboardR.string.magazine_editing_discard_changes_message)
            .setPositiveButton(FlipboardR.string.verify_email_data_loss_confirm_button) { _, _ ->
                activity.finish()
            }
            .setNegativeButton(FlipboardR.string.cancel_button) { _, _ -> }
            .show()
    }
}
