/*
 * Shows a join/leave toggle for a community section, with joined or not-joined styling picked from
 * a single boolean in updateButton. A click goes one of three ways. Pending account details start
 * a login flow, whose result is checked against the server's community list. A member gets a leave
 * confirmation dialog, and a non-member gets CommunityJoinPrompt's bottom sheet. While attached,
 * the button also listens on the section event bus, so a join finished in the bottom sheet
 * repaints it from section.meta.member.
 */
package app.community

import ads.SignInManager
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.rx.LoggingDisposableObserver
import app.rx.bindUntilDestroy
import app.rx.bindView
import app.util2.StringFormatter
import app.util2.observeOnComputation
import dialogs.DialogButtonListener
import dialogs.SimpleDialogFragment
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SocialService
import flipboard.service.UserScopeSession
import flipboard.toolbox.usage.UsageEvent
import kotlin.jvm.internal.Ref
import messages.AppLogger
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * navFrom goes into every usage event and into the join bottom sheet; section is not kept as a
 * field but is captured by the listeners built in init.
 */
class CommunityJoinButton(private val activity: FlipboardActivity, section: Section, private val navFrom: String) {
    /**
     * Inflated with a null parent, so the caller has to add button to a layout itself and no
     * parent layout params are applied.
     */
    val button: TextView = LayoutInflater.from(activity).inflate(R.layout.community_group_join_button, null) as TextView

    init {
        // The first state comes from the section's cached membership flag, before any event or
        // network result arrives.
        updateButton(section.meta.member)
        button.setOnClickListener { onButtonClick(section, it) }
        button.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // A new subscription is made on every attach, and its lifetime is left to
                // bindView(button).
                Section.eventBus.events().bindView(button)
                    .observeOnComputation()
                    .filter {
                        // Only MembershipChanged events for the same section pass. The event's
                        // data is never read, so the flag has to be updated before the event is
                        // posted.
                        it is Section.FlipStatus.MembershipChanged && it.section.isSameSection(section)
                    }
                    .doOnNext {
                        updateButton(section.meta.member)
                    }
                    .subscribe(LoggingDisposableObserver())
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        })
    }

    private fun onButtonClick(section: Section, view: View) {
        // With pending account details the user must finish login or sign-up first, and neither
        // the leave dialog nor the join prompt opens in this branch.
        if (SignInManager.hasPendingAccountDetails()) {
            AccountLoginActivity.startLoginFlow(activity, "group", requestCode = 1337) {
                if (it.isSignUpOrLoginCompleted) {
                    // After login, membership is derived by fetching the community magazines and
                    // matching targets, not by reading section.meta.member.
                    FlipboardManager.instance.apiClient.getCommunityMagazines()
                        .observeOnComputation()
                        .doOnNext { response ->
                            var magazineTarget = section.meta.magazineTarget ?: section.meta.joinTarget
                            // Example: if meta.magazineTarget is null, joinTarget is compared
                            // instead. An empty response yields false, so the button shows the
                            // join state. section.meta.member itself is left unchanged here.
                            updateButton(response.any { community -> community.magazineTarget == magazineTarget })
                        }.subscribe(LoggingDisposableObserver())
                }
            }
        } else {
            if (section.meta.member) {
                showLeaveDialog(section)
            } else {
                openJoinPrompt(section)
            }
        }
    }

    private fun openJoinPrompt(section: Section) {
        CommunityJoinPrompt.showJoinBottomSheet(activity, section, navFrom)
    }

    private fun showLeaveDialog(section: Section) {
        val message = StringFormatter.format(
            activity.resources.getString(R.string.community_group_leave_dialog_message),
            section.title
        )
        // The confirm and cancel taps each log a click event tagged leave_group_dialog; only
        // confirm sends the leave request.
        val leaveGroupDialog: SimpleDialogFragment = SimpleDialogFragment().apply {
            setTitle(R.string.community_group_leave_group_dialog_title)
            setMessage(message)
            setNegativeButton(R.string.cancel_button)
            setPositiveButton(R.string.community_group_confirm_leave)
            setListener(object : DialogButtonListener() {
                override fun onConfirm(dialog: DialogFragment) {
                    // The confirm tap is recorded before the request is sent, so it is logged even
                    // when leaving fails.
                    UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).apply {
                        set(UsageEvent.CommonEventData.method, "tap_leave")
                        set(UsageEvent.CommonEventData.type, "leave_group_dialog")

                        set(UsageEvent.CommonEventData.section_id, section.sectionId)
                        set(UsageEvent.CommonEventData.nav_from, navFrom)
                        submit()
                    }
                    // Set to 1 once the leave request succeeds; reported when the request finishes
                    val leaveApiSuccess = Ref.IntRef().apply { element = 0 }
                    // The request runs on the io scheduler, is bound to the activity's lifetime
                    // through bindUntilDestroy, and its results are handled on the computation
                    // scheduler.
                    FlipboardManager.instance.apiClient.service
                        .leaveCommunityGroup(section.meta.joinTarget)
                        .subscribeOn(Schedulers.io())
                        .bindUntilDestroy(this@CommunityJoinButton.activity)
                        .observeOnComputation()
                        .doOnNext {
                            // Unlike the join path, no MembershipChanged event is posted here; the
                            // local flag and this button are updated directly, then a scope
                            // session is posted on SocialService.eventBus.
                            leaveApiSuccess.element = 1
                            section.meta.member = false
                            updateButton(false)
                            SocialService.eventBus.post(UserScopeSession(FlipboardManager.instance.currentUser))
                        }
                        .doOnError {
                            // On failure the flag stays 0 and membership is unchanged; the user
                            // only sees a generic error.
                            AppLogger.showError(this@CommunityJoinButton.activity, R.string.something_wrong_error_message)
                        }
                        .doFinally {
                            // doFinally runs on completion, error or disposal, so one leave_group
                            // event is logged per request, with success 1 only if doOnNext ran.
                            logLeaveResult(section, leaveApiSuccess)
                        }
                        .subscribe(LoggingDisposableObserver())
                }

                override fun onCancel(dialog: DialogFragment) {
                    UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).apply {
                        set(UsageEvent.CommonEventData.method, "tap_cancel")
                        set(UsageEvent.CommonEventData.type, "leave_group_dialog")

                        set(UsageEvent.CommonEventData.section_id, section.sectionId)
                        set(UsageEvent.CommonEventData.nav_from, navFrom)
                        submit()
                    }
                }
            })
        }
        // The display event is submitted right after show, whichever button is tapped later.
        leaveGroupDialog.show(activity, "leave_community_group")
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, "leave_group_dialog")
            set(UsageEvent.CommonEventData.section_id, section.sectionId)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            submit()
        }
    }

    /**
     * Reads the IntRef when the stream ends, so success carries 1 after a delivered response and 0
     * otherwise.
     */
    private fun logLeaveResult(section: Section, leaveApiSuccess: Ref.IntRef) {
        UsageEvent.create(UsageEvent.EventAction.leave_group, UsageEvent.EventCategory.social).apply {
            set(UsageEvent.CommonEventData.type, section.feedType)
            set(UsageEvent.CommonEventData.section_id, section.sectionId)
            set(UsageEvent.CommonEventData.success, leaveApiSuccess.element)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            submit()
        }
    }

    /**
     * Background and text come from the same flag, so they always agree; true gives the joined
     * style and text.
     */
    private fun updateButton(isJoined: Boolean) {
        button.apply {
            val backgroundResource = if (isJoined) R.drawable.community_join_button_background_joined else R.drawable.community_join_button_background_join
            setBackgroundResource(backgroundResource)
            val textResource = if (isJoined) R.string.community_group_joined_button_text else R.string.community_group_join_button_text
            text = activity.resources.getString(textResource)
        }
    }
}
