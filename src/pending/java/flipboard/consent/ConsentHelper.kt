/*
 * Manages user privacy consent through the Sourcepoint consent library for the CCPA and GDPR
 * campaigns that the current app flavor turns on. Each retrieve or privacy-manager request builds
 * a fresh library bound to the calling activity, and a callback client places the returned view in
 * a bottom dialog or a fragment. Two shared flags, isMessageLoading and isPrivacyManagerShowing,
 * block overlapping requests; every finish, dismiss, error and activity-destroy path clears them.
 * When consent is ready, the GDPR result is passed to InMobi and consentStatus is updated so
 * observers can react.
 */
package flipboard.consent

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.preference.PreferenceManager
import com.inmobi.sdk.InMobiSdk
import com.sourcepoint.cmplibrary.NativeMessageController
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure
import com.sourcepoint.cmplibrary.creation.config
import com.sourcepoint.cmplibrary.creation.delegate.spConsentLibLazy
import com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.ConsentAction
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.util.campaignApplies
import com.sourcepoint.cmplibrary.util.clearAllData
import com.sourcepoint.cmplibrary.util.userConsents
import dialogs.ConsentFragment
import dialogs.DialogDismissListener
import flavors.Flavors
import flipboard.activities.FlipboardActivity
import flipboard.gui.ConsentDialog
import flipboard.service.FlipboardManager
import flipboard.util.Logger
import fragments.ConsentMessageFragment
import org.json.JSONObject
import reporting.ErrorReporter
import state.StateHolder
import strings.normalize
import themes.DialogTheme

object ConsentHelper {
	private val logger = Logger.create("consent", false)

	private const val PRIVACY_MANAGER_PURPOSES_ID = "758436"
	private const val PRIVACY_MANAGER_PURPOSES_ID_BRIEFING = "758439"
	private const val PRIVACY_MANAGER_PURPOSES_ID_GDPR = "758457"
	private const val PRIVACY_MANAGER_PURPOSES_ID_BRIEFING_GDPR = "758440"

	/**
	 * Set to an empty string each time consent becomes ready; the value itself carries nothing, so
	 * observers should treat the update as the signal.
	 */
	val consentStatus = StateHolder<String>()

	/**
	 * Shared by every library instance built here: property and name follow the app variant, the
	 * environment follows the stage flavor, and a campaign is added only for each regulation
	 * flavor that is on.
	 */
	private val consentConfig = config {
		accountId = 1142
		propertyId = if (FlipboardManager.instance.isBriefing()) 29608 else 29607
		propertyName = if (FlipboardManager.instance.isBriefing()) "android.briefing.v7" else "android.flipboard.v7"
		campaignsEnv = if (Flavors.isStage()) CampaignsEnv.STAGE else CampaignsEnv.PUBLIC

		if (Flavors.isCcpa()) {
			+CampaignType.CCPA
		}
		if (Flavors.isGdpr()) {
			+CampaignType.GDPR
		}
	}

	/**
	 * Guards against overlapping requests; cleared in onDestroy, onError, onSpFinished, both
	 * dismiss paths and when the UI arrives for an inactive activity.
	 */
	private var isMessageLoading: Boolean = false
	private var isPrivacyManagerShowing: Boolean = false

	/**
	 * Shows the loading indicator as the client is created; onError, onUIReady and onConsentReady
	 * hide it.
	 */
	private fun createConsentClient(activity: FlipboardActivity, cancelable: Boolean): SpClient {
		activity.loadingIndicator().cancelable(true).show()
		return SpClientCallbacks(activity, cancelable)
	}

	/**
	 * Builds a new library for each request, tied to this activity's lifecycle.
	 */
	private fun buildConsentLib(activity: FlipboardActivity, cancelable: Boolean): SpConsentLib {
		val lib by spConsentLibLazy {
			spConfig = consentConfig
			// A user ID of "0" sets no authId, so consent is not linked to an account.
			when (val userId = FlipboardManager.instance.userAccount().flipboardUserId) {
				"0" -> {}
				else -> authId = userId
			}
			this.activity = activity
			spClient = createConsentClient(activity, cancelable)
		}
		// Removes itself before disposing, then clears both flags so a destroyed activity cannot
		// leave later requests blocked.
		activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
			override fun onDestroy(owner: LifecycleOwner) {
				owner.lifecycle.removeObserver(this)
				logger.debug { "dispose SpConsentLib" }
				lib.dispose()
				isMessageLoading = false
				isPrivacyManagerShowing = false
			}
		})
		return lib
	}

	/**
	 * True when either campaign applies or either consent string is present; any one of the four
	 * counts as consent already retrieved.
	 */
	private fun hasStoredConsent() =
		isCcpaApplies() || getCcpaConsent() != null || isGdprApplies() || getGdprConsent() != null

	@JvmStatic
	fun tryRetrieveConsentStatus(flipboardActivity: FlipboardActivity, force: Boolean = false): Boolean {
		val entryPoint = flipboardActivity.javaClass.simpleName
		if (!Flavors.isGdpr() && !Flavors.isCcpa()) {
			// bypass if consent disabled
			logger.debug { "[tryRetrieveConsentStatus] entry point: $entryPoint, skipping (consent disabled)" }
			return false
		}
		if (!force && hasStoredConsent()) {
			logger.debug { "[tryRetrieveConsentStatus] entry point: $entryPoint, skipping (consent status already retrieved)" }
			return false
		}
		if (isMessageLoading) {
			logger.debug { "[tryRetrieveConsentStatus] entry point: $entryPoint, skipping (already loading message)" }
			return false
		}
		isMessageLoading = true
		logger.debug { "[tryRetrieveConsentStatus] entry point: $entryPoint, loading message, has Flipboard user ID: ${FlipboardManager.instance.userAccount().userIdState()}" }
		// Not cancelable, so the first-time message cannot be dismissed without an answer.
		val spConsentLib = ConsentHelper.buildConsentLib(flipboardActivity, cancelable = false)
		// As in buildConsentLib, "0" is passed as null so no account ID is used.
		spConsentLib.loadMessage(when (val userId = FlipboardManager.instance.userAccount().flipboardUserId) {
			"0" -> null
			else -> userId
		})
		return true
	}

	fun clearAllConsentData(context: Context) {
		logger.log("[clearAllConsentData]")
		// SourcePoint storage and CCPA keys in the default preferences
		clearAllData(context)
		PreferenceManager.getDefaultSharedPreferences(context).edit {
			remove("sp.ccpa.metaData")
			remove("sp.ccpa.ccpaApplies")

			remove("sp.ccpa.userConsent")
			remove("sp.ccpa.authId")

		}
	}

	fun isCcpaApplies() = campaignApplies(
		FlipboardManager.instance.region(),
		CampaignType.CCPA
	)

	fun getCcpaConsent() = userConsents(
		FlipboardManager.instance.region()
	).ccpa?.consent?.uspstring?.normalize()

	fun isGdprApplies() = campaignApplies(
		FlipboardManager.instance.region(),
		CampaignType.GDPR
	)

	fun getGdprConsent() = userConsents(
		FlipboardManager.instance.region()
	).gdpr?.consent?.euconsent?.normalize()

	/**
	 * Satisfied when CCPA is off, or when some consent is stored and CCPA does not apply without a
	 * consent string. Example: CCPA on, stored GDPR consent, CCPA applies, no USP string gives
	 * true && !(true && true), which is false.
	 */
	fun isCcpaConsentSatisfied() =
		!Flavors.isCcpa() || (
			hasStoredConsent() &&
				!(isCcpaApplies() && getCcpaConsent() == null)
			)

	/**
	 * Same rule as isCcpaConsentSatisfied, with the GDPR applies check and the GDPR consent
	 * string.
	 */
	fun isGdprConsentSatisfied() =
		!Flavors.isGdpr() || (
			hasStoredConsent() &&
				!(isGdprApplies() && getGdprConsent() == null)
			)

	fun isConsentUiNeeded() =
		(Flavors.isCcpa() || Flavors.isGdpr()) && !hasStoredConsent()

	/**
	 * Does nothing if a privacy manager is already open or no enabled regulation applies. CCPA is
	 * checked first, so it wins when both apply.
	 */
	fun tryShowConsentPrivacyManager(activity: FlipboardActivity) {
		if (isPrivacyManagerShowing) {
			logger.log("[tryShowConsentPrivacyManager] skipping (already showing privacy manager)")
			return
		}
		val regulation = with(ConsentHelper) {
			when {
				Flavors.isCcpa() && isCcpaApplies() -> CampaignType.CCPA
				Flavors.isGdpr() && isGdprApplies() -> CampaignType.GDPR
				else -> {
					logger.log("[tryShowConsentPrivacyManager] skipping (consent not needed)")
					// Returns from the whole function, not only from the when block, so the flag
					// is never set.
					return@tryShowConsentPrivacyManager
				}
			}
		}
		isPrivacyManagerShowing = true
		logger.log("[tryShowConsentPrivacyManager] loading privacy manager for ${regulation.name}")

		// Cancelable, unlike the first-time message, so the user can close the manager.
		val spConsentLib = buildConsentLib(activity, true)
		// The page ID depends on the regulation and on whether the app is the Briefing variant.
		val pageId = when (regulation) {
			CampaignType.CCPA ->
				if (FlipboardManager.instance.isBriefing()) PRIVACY_MANAGER_PURPOSES_ID_BRIEFING
				else PRIVACY_MANAGER_PURPOSES_ID
			CampaignType.GDPR ->
				if (FlipboardManager.instance.isBriefing()) PRIVACY_MANAGER_PURPOSES_ID_BRIEFING_GDPR
				else PRIVACY_MANAGER_PURPOSES_ID_GDPR
		}
		spConsentLib.loadPrivacyManager(pageId, PMTab.PURPOSES, regulation)
	}

	/**
	 * Receives library callbacks for one request; the dialog and fragment fields keep a reference
	 * to whichever container onUIReady chose, so onUIFinished can dismiss it.
	 */
	private class SpClientCallbacks(private val activity: FlipboardActivity, private val cancelable: Boolean) : SpClient {
		private var dialog: ConsentDialog? = null
		private var consentFragment: ConsentFragment? = null

		override fun onError(error: Throwable) {
			FlipboardManager.instance.postReload {
				activity.hideLoading()
			}
			// Built before the flags are cleared below, because the flags tell it which request
			// failed.
			val errorMessage = buildString {
				append("SourcePoint library failed to load")
				when {
					isMessageLoading -> append(" when showing message")
					isPrivacyManagerShowing -> append(" when showing privacy manager")
				}
			}.also {
				logger.debug(error) { "[onError] $it" }
			}
			ErrorReporter.report(error, errorMessage)
			isMessageLoading = false
			isPrivacyManagerShowing = false
		}

		override fun onUIReady(view: View) {
			logger.debug { "[onUIReady]" }
			activity.hideLoading()

			// The flags are cleared here because no dialog or fragment will exist to clear them on
			// dismiss.
			if (!activity.isActivityActive()) {
				// ignore UI if the activity is no longer active

				isMessageLoading = false
				isPrivacyManagerShowing = false
				return
			}

			// Dialog mode puts the view in a bottom dialog that is not expandable, with a peek
			// height equal to the content view height. The other mode uses a full-screen fragment
			// that cannot be canceled.
			if (FlipboardManager.instance.usesDialogs()) {
				// match the height of the activity's content view
				view.layoutParams = ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					activity.contentView().height
				)

				// transparent background
				view.setBackgroundColor(Color.TRANSPARENT)

				dialog = ConsentDialog(activity, DialogTheme.DEFAULT).apply {
					setContentView(view)
					setExpandable(false)
					setCanceledOnTouchOutside(false)
					setCancelable(cancelable)
					behavior().peekHeight = activity.contentView().height
					setOnDismissListener { onMessageDismissed(this) }
				}.also { it.show() }
			} else {
				view.layoutParams = ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT
				)
				view.setBackgroundColor(Color.TRANSPARENT)

				consentFragment = ConsentMessageFragment(view).apply {
					isCancelable = false
					setTitleVisible(false)
					setDismissListener(DismissListener())
				}.also { it.show(activity.supportFragmentManager, "consent") }
			}
		}

		/**
		 * Dismisses whichever container was created and detaches the view from its parent.
		 */
		override fun onUIFinished(view: View) {
			logger.debug { "[onUIFinished]" }
			dialog?.dismiss()
			consentFragment?.dismiss()
			(view.parent as? ViewGroup)?.removeView(view)
		}

		override fun onConsentReady(consent: SPConsents) {
			logger.debug { "[onConsentReady] >>" }

			activity.hideLoading()

			logger.debug { "   CCPA applies: ${isCcpaApplies()}, consent: ${getCcpaConsent()}" }
			logger.debug { "   GDPR applies: ${isGdprApplies()}, consent: ${getGdprConsent()}" }

			// Read once here so the JSON uses the same values, even though the debug lines above
			// read them too.
			val gdpr = getGdprConsent()
			val gdprApplies = isGdprApplies()

			// consent_available is false and gdpr_consent is left out when there is no GDPR
			// string; gdpr is "1" or "0" for whether GDPR applies.
			val jsonObject = JSONObject().apply {
                put("gdpr_consent_available", gdpr != null)
                gdpr?.let {
                    put("gdpr_consent", it)
                }
                put("gdpr", if (gdprApplies) "1" else "0")
			}
			InMobiSdk.updateGDPRConsent(jsonObject)
			consentStatus.set("")

			logger.debug { "<< [onConsentReady]" }
		}

		override fun onNativeMessageReady(message: MessageStructure, messageController: NativeMessageController) {
			logger.debug { "[onNativeMessageReady]" }
		}

		override fun onNoIntentActivitiesFound(url: String) {
			logger.debug { "[onNoIntentActivitiesFound]" }
		}

		override fun onAction(view: View, consentAction: ConsentAction): ConsentAction {
			logger.debug { "[onAction] action type: ${consentAction.actionType.name}" }
			// Returns the action unchanged, so the library goes on with what the user chose.
			return consentAction
		}

		override fun onSpFinished(sPConsents: SPConsents) {
			logger.debug { "[onSpFinished]" }
			isMessageLoading = false
			isPrivacyManagerShowing = false
		}

		private fun onMessageDismissed(dialog: DialogInterface) {
			isMessageLoading = false
			isPrivacyManagerShowing = false
		}

		/**
		 * Used by the fragment path and does the same reset as onMessageDismissed does for the
		 * dialog path.
		 */
		private class DismissListener : DialogDismissListener() {
			override fun onDismissed(dialog: DialogFragment) {
				isMessageLoading = false
				isPrivacyManagerShowing = false
			}
		}
	}
}
