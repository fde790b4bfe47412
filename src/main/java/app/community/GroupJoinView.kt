/*
 * Builds a join-group form for a community section: welcome texts, full name and bio fields
 * prefilled from the flipboard account, an avatar picker and a join button. Every edit or avatar
 * choice re-runs updateJoinButton. Tapping join first updates the server profile. On completion it
 * logs a save event, copies the values into the local account and requests the group join. The
 * join outcome goes into a shared flag that the final usage event reads.
 */
package app.community

import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import messages.AppLogger
import app.rx.LoggingDisposableObserver
import app.rx.bindUntilDestroy
import app.util2.StringFormatter
import app.util2.getColorCompat
import app.util2.observeOnComputation
import com.rengwuxian.materialedittext.validation.METValidator as TextValidator
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.AvatarPicker
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.model.CommunityListResult
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.model.Image
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlin.jvm.internal.Ref

class GroupJoinView(
    private val activity: FlipboardActivity,
    private val section: Section,
    navFrom: String,
    // Called when the user has successfully joined the group.
    private val joinSuccess: () -> Unit
) {

    /**
     * Inflated with a null parent, so the caller must attach the view returned by getView.
     */
    private val view = LayoutInflater.from(activity).inflate(R.layout.community_group_join_view, null)

    private val titleView: TextView = view.findViewById(R.id.community_group_join_title)!!
    private val descriptionView: TextView = view.findViewById(R.id.community_group_join_description)!!
    private val avatarView: ImageView = view.findViewById(R.id.community_group_join_avatar)!!
    private val fullNameField: FLEditText = view.findViewById(R.id.community_group_join_full_name)!!
    private val bioField: FLEditText = view.findViewById(R.id.community_group_join_bio)!!
    private val joinButton: IconButton = view.findViewById(R.id.community_group_join_button)!!
    /**
     * Choosing an avatar re-checks the join button, because an avatar URL is one of its
     * conditions.
     */
    private val avatarController = AvatarPicker(activity, avatarView, onChooseComplete = {
        updateJoinButton()
    })
    private val fullNameMaxLength = activity.resources.getInteger(R.integer.user_full_name_max_length)
    private val bioMaxLength = activity.resources.getInteger(R.integer.user_bio_max_length)

    init {
        titleView.text = StringFormatter.format(activity.resources.getString(R.string.community_group_join_welcome_title), section.title)
        descriptionView.text = StringFormatter.format(activity.resources.getString(R.string.community_group_join_welcome_description), section.title)
        val textWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateJoinButton()
            }
        }

        // A missing account leaves both fields empty and the button disabled.
        val account = FlipboardManager.instance.currentUser.getAccount("flipboard")

        fullNameField.setText(account?.name)
        fullNameField.addTextChangedListener(textWatcher)
        // Validation works on trimmed text. Blank input reports the required message. If the limit
        // were 40, a trimmed name of 41 characters would report the too-long message.
        fullNameField.addValidator(object : TextValidator("") {
            override fun isValid(text: CharSequence, final: Boolean): Boolean {
                return when {
                    text.trim().isEmpty() -> {
                        errorMessage = activity.resources.getString(R.string.fl_account_reason_required)
                        false
                    }
                    text.trim().length > fullNameMaxLength -> {
                        errorMessage = activity.resources.getString(R.string.fl_account_reason_too_long)
                        false
                    }
                    else -> true
                }
            }
        })

        bioField.setText(account?.userService?.description)
        bioField.addTextChangedListener(textWatcher)
        // Same rules as the name field, checked against the bio length limit.
        bioField.addValidator(object : TextValidator("") {
            override fun isValid(text: CharSequence, final: Boolean): Boolean {
                return when {
                    text.trim().isEmpty() -> {
                        errorMessage = activity.resources.getString(R.string.fl_account_reason_required)
                        false
                    }
                    text.trim().length > bioMaxLength -> {
                        errorMessage = activity.resources.getString(R.string.fl_account_reason_too_long)
                        false
                    }
                    else -> true
                }
            }
        })

        // Sets the initial enabled state and colour from the prefilled values, before any edit
        // happens.
        updateJoinButton()

        joinButton.setOnClickListener {
            joinGroup(navFrom)
        }

    }

    fun getView(): View {
        return view
    }

    private fun joinGroup(navFrom: String) {
        val flipboardManager = FlipboardManager.instance
        // Without a flipboard account nothing happens, and the loading state is never shown.
        val account = flipboardManager.currentUser.getAccount("flipboard") ?: return
        // Trimmed values are sent, so neither the server nor the local account receives
        // surrounding whitespace.
        val fullName = fullNameField.text?.trim()?.toString()
        val bio = bioField.text?.trim()?.toString()
        val avatarUrl = avatarController.avatarUrl
        joinButton.showLoading(activity.resources.getString(R.string.join_group_progress_text))

        // The join request starts only after the profile update completes. On error the loading
        // state is cleared, an update-failed message is shown and no join is attempted.
        flipboardManager.apiClient.flapNetwork.updateUserProfile(fullName, avatarUrl, bio, null, false)
            .observeOnComputation()
            .bindUntilDestroy(activity)
            .doOnComplete {
                saveProfileAndJoin(account, fullName, bio, avatarUrl, flipboardManager, navFrom)
            }
            .doOnError {
                joinButton.hideLoading()
                AppLogger.showError(activity, R.string.updateaccount_failed_title)
            }
            .subscribe(LoggingDisposableObserver())
    }

    private fun saveProfileAndJoin(
        account: Account,
        fullName: String?,
        bio: String?,
        avatarUrl: String?,
        flipboardManager: FlipboardManager,
        navFrom: String
    ) {
        // Submitted before the join request, so the profile save is recorded even if joining
        // fails.
        UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, section.feedType)
            set(UsageEvent.CommonEventData.method, "save_profile")
            set(UsageEvent.CommonEventData.section_id, section.sectionId)
            set(UsageEvent.CommonEventData.nav_from, "complete_profile_modal")
        }.submit()
        account.userService.name = fullName
        account.userService.description = bio
        // A null avatar URL clears the local profile image rather than keeping the old one.
        account.userService.profileImage = avatarUrl?.let { Image(it, null) }
        // Mutable holder shared by the success consumer and doFinally; it stays 0 unless a join
        // result arrives, then becomes 1.
        val success = Ref.IntRef()
        flipboardManager.apiClient.flapNetwork.joinCommunityGroup(section.meta.joinTarget)
            .subscribeOn(Schedulers.io())
            .bindUntilDestroy(activity)
            .observeOnComputation()
            .doOnNext(JoinSuccessConsumer(success))
            .doOnError(JoinErrorConsumer())
            .doFinally {
                trackJoinCompleted(success, navFrom)
            }
            .subscribe(LoggingDisposableObserver())
    }

    /**
     * Calls joinSuccess before setting the flag, so the caller's callback runs ahead of the
     * tracking in doFinally.
     */
    private inner class JoinSuccessConsumer(private val success: Ref.IntRef) : Consumer<CommunityListResult> {
        override fun accept(it: CommunityListResult) {
            joinSuccess()
            success.element = 1
        }
    }

    private inner class JoinErrorConsumer : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            AppLogger.showError(activity, R.string.something_wrong_error_message)
        }
    }

    /**
     * Clears the loading state and reports success as 1 or 0, together with the navFrom passed to
     * the constructor.
     */
    private fun trackJoinCompleted(success: Ref.IntRef, navFrom: String) {
        joinButton.hideLoading()
        UsageEvent.create(UsageEvent.EventAction.join_group, UsageEvent.EventCategory.social).apply {
            set(UsageEvent.CommonEventData.type, section.feedType)
            set(UsageEvent.CommonEventData.section_id, section.sectionId)
            set(UsageEvent.CommonEventData.success, success.element)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
    }

    /**
     * Enabled only when neither field is blank and an avatar URL exists. For example, a bio of
     * three spaces disables the button and dims its text to white_30.
     */
    private fun updateJoinButton() {
        val fullName = fullNameField.text
        val bio = bioField.text

        val enabled = !(fullName.isNullOrBlank() || bio.isNullOrBlank() || avatarController.avatarUrl == null)
        val colorId = if (enabled) R.color.white else R.color.white_30
        joinButton.setTextColor(activity.getColorCompat(colorId))
        joinButton.isEnabled = enabled
    }
}
