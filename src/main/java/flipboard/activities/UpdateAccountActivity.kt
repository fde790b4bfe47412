/*
 * Fills two fields from the user service of the "flipboard" account, and on save sends the trimmed
 * name and bio to the profile endpoint on an IO thread, handling the reply on the main thread. A
 * reply with success writes the same values into the local account, posts a ProfileUpdatedEvent
 * for the current user, then closes. A reply without success, or an error in the stream, goes to
 * onSaveFailed.
 */
package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import app.util2.subscribeOnIo
import flipboard.core.R
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import messages.AppLogger

/**
 * The user's profile settings: the name and the description others see. Saving sends them to the
 * server, copies them onto the user's Flipboard account and ends with RESULT_OK; a failed save
 * keeps the screen open with an error.
 */
class UpdateAccountActivity : FlipboardActivity() {

    override fun getScreenName(): String = "update_account"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.update_account)
        val nameField = findViewById<EditText>(R.id.update_account_name)!!
        val bioField = findViewById<EditText>(R.id.update_account_bio)!!
        val saveButton = findViewById<Button>(R.id.update_account_save)!!
        // With no "flipboard" account, profile is null and both fields start empty.
        val profile = FlipboardManager.instance.currentUser.getAccount("flipboard")?.userService
        nameField.setText(profile?.name)
        bioField.setText(profile?.description)
        saveButton.setOnClickListener {
            val name = nameField.text.toString().trim()
            val bio = bioField.text.toString().trim()
            // Off while the request runs, so repeated taps cannot send more requests; onSaveFailed
            // turns it back on.
            saveButton.isEnabled = false
            FlipboardManager.instance.apiClient.flapNetwork.updateUserProfile(name, null, bio, null, false)
                .subscribeOnIo()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ info ->
                    if (info.success) {
                        // The account is looked up again when the reply comes. If it is gone by
                        // then, the local copy stays as it was, but the event is still posted and
                        // the screen still closes.
                        FlipboardManager.instance.currentUser.getAccount("flipboard")?.userService?.let {
                            it.name = name
                            it.description = bio
                        }
                        flipboard.service.SocialService.scopeEvents.post(flipboard.service.ProfileUpdatedEvent(FlipboardManager.instance.currentUser))
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        onSaveFailed(saveButton)
                    }
                }, { onSaveFailed(saveButton) })
        }
    }

    /**
     * Both failure paths end here: a reply with success false, and an error from the request.
     */
    private fun onSaveFailed(saveButton: Button) {
        saveButton.isEnabled = true
        AppLogger.showError(this, R.string.updateaccount_failed_title)
    }
}
