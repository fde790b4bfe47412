/*
 * Runs the consent flow from one shared object. tryRetrieveConsentStatus and
 * tryShowConsentPrivacyManager each build a fresh SpConsentLib through createSpConsentLib, which
 * combines the shared spConfig, the current user id and an SpClient from createConsentClient. That
 * client's callbacks show the library's view as a bottom sheet on phones or a ConsentViewDialog
 * elsewhere, post on consentStatusFlow when consent is ready, and report load errors. The
 * loadingMessage and showingPrivacyManager flags block duplicate requests; they are cleared by
 * dialog close, onSpFinished, onError, activity destruction, or when fragments are not resumed.
 * Consent state is not cached here: the getters read the library's stored user consents on each
 * access.
 */
package app.consent2

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.preference.PreferenceManager
import ads.CrashReporter
import selmemex.storage.ConsentViewDialog
import app.rx.EventBus
import app.util2.nullIfBlank
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.SwipeDismissBottomSheetDialog
import flipboard.service.FlipboardManager
import flipboard.util.Logger
import settings.InternalToolsFragment
import com.sourcepoint.cmplibrary.NativeMessageController
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure
import com.sourcepoint.cmplibrary.creation.SpConfig
import com.sourcepoint.cmplibrary.creation.config
import com.sourcepoint.cmplibrary.creation.delegate.spConsentLibLazy
import com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.model.exposed.ConsentAction
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.util.campaignApplies
import com.sourcepoint.cmplibrary.util.clearAllData
import com.sourcepoint.cmplibrary.util.userConsents
import sheet.SheetCloseListener
import sheet.SheetDialogFragment

/**
 * Manages consent to comply with CCPA and GDPR regulations using SourcePoint.
 */
object ConsentManager {

    private val log = Logger.create("consent", false)

    /**
     * Each onConsentReady posts an empty string, so only the fact of a post carries information,
     * not its payload.
     */
    val consentStatusFlow = EventBus<String>()
    /**
     * Both this property and the function below return the same bus instance as consentStatusFlow.
     */
    val consentReady: EventBus<String> get() = consentStatusFlow
    fun consentReady(): EventBus<String> = consentStatusFlow

    /**
     * Set by tryRetrieveConsentStatus when a load starts, and reset by the client callbacks,
     * dialog close or activity destruction. While it is true, further loadMessage requests are
     * skipped.
     */
    private var loadingMessage = false
    /**
     * The privacy-manager counterpart of loadingMessage, set by tryShowConsentPrivacyManager and
     * reset on the same paths.
     */
    private var showingPrivacyManager = false

    /**
     * Built once, when the object is first initialised, so the app flavour and internal-tools
     * toggles are read at that moment only. A campaign is added only when its toggle is on, so
     * with both toggles off no campaign is configured.
     */
    private val spConfig: SpConfig = config {
        addAccountId(1142)
        addPropertyId(if (FlipboardManager.instance.isBoxerApp) 29608 else 29607)
        addPropertyName(if (FlipboardManager.instance.isBoxerApp) "android.briefing.v7" else "android.flipboard.v7")
        addCampaignsEnv(if (InternalToolsFragment.isConsentStagingEnabled) CampaignsEnv.STAGE else CampaignsEnv.PUBLIC)
        if (InternalToolsFragment.isCcpaConsentEnabled) {
            addCampaign(CampaignType.CCPA)
        }
        if (InternalToolsFragment.isGdprConsentEnabled) {
            addCampaign(CampaignType.GDPR)
        }
    }

    /**
     * Called once per request, so every load gets its own library instance bound to the given
     * activity. The lifecycle observer disposes that instance and resets both flags when the
     * activity is destroyed, so a destroyed screen never leaves a request marked as running.
     */
    private fun createSpConsentLib(flipboardActivity: FlipboardActivity, allowDismissingDialog: Boolean): SpConsentLib {
        // This is a lazy delegate. The builder block runs on the first read of spConsentLib, which
        // is the return below, so createConsentClient and its progress dialog run inside this
        // call.
        val spConsentLib by spConsentLibLazy {
            spConfig = this@ConsentManager.spConfig
            // "0" stands for a missing Flipboard user ID
            FlipboardManager.instance.currentUser.userId.takeIf { it != "0" }?.let {
                authId = it
            }
            activity = flipboardActivity
            spClient = createConsentClient(flipboardActivity, allowDismissingDialog)
        }
        flipboardActivity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // The observer removes itself first, so the cleanup runs once per activity.
                owner.lifecycle.removeObserver(this)
                log.d("dispose SpConsentLib")
                spConsentLib.dispose()
                loadingMessage = false
                showingPrivacyManager = false
            }
        })
        return spConsentLib
    }

    /**
     * A progress indicator appears at once and is dismissed in onUIReady, onError or
     * onConsentReady. The client captures dialog and messageDialog so that onUIFinished can
     * dismiss whichever one onUIReady created.
     */
    private fun createConsentClient(flipboardActivity: FlipboardActivity, allowDismissingDialog: Boolean): SpClient {
        flipboardActivity.createProgressBuilder()
                .show()

        var dialog: SwipeDismissBottomSheetDialog? = null
        var messageDialog: SheetDialogFragment? = null
        return object : SpClient {
            override fun onUIReady(view: View) {
                log.d("[onUIReady]")
                flipboardActivity.dismissProgressDialog()
                // If the activity's fragments are not resumed, nothing is shown and both flags are
                // reset, so a later call can start over.
                if (flipboardActivity.isFragmentsResumed) {
                    if (FlipboardManager.instance.isPhone) {
                        // The sheet's height and peekHeight both equal the content container's
                        // current height, so the sheet opens at full size rather than partly
                        // peeking.
                        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, flipboardActivity.contentContainer.height)
                        view.setBackgroundColor(Color.TRANSPARENT)
                        dialog = SwipeDismissBottomSheetDialog(flipboardActivity, R.style.ConsentMessageThemeTransparent).apply {
                            setContentView(view)
                            setSwipeDismissable(false)
                            setCanceledOnTouchOutside(false)
                            // The sheet is cancellable only if the caller allows it. That is false
                            // for the first message from tryRetrieveConsentStatus and true for the
                            // privacy manager.
                            setCancelable(allowDismissingDialog)
                            behavior.peekHeight = flipboardActivity.contentContainer.height
                            setOnDismissListener {
                                loadingMessage = false
                                showingPrivacyManager = false
                            }
                        }
                        dialog?.show()
                    } else {
                        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        view.setBackgroundColor(Color.TRANSPARENT)
                        // On non-phone devices the dialog is never cancellable or draggable,
                        // whatever allowDismissingDialog says.
                        messageDialog = ConsentViewDialog(view).apply {
                            isCancelable = false
                            isDraggable = false
                            onCloseListener = object : SheetCloseListener() {
                                override fun onClosed(dialog: DialogFragment) {
                                    loadingMessage = false
                                    showingPrivacyManager = false
                                }
                            }
                        }
                        messageDialog?.show(flipboardActivity.supportFragmentManager, "consent")
                    }
                } else {
                    loadingMessage = false
                    showingPrivacyManager = false
                }
            }

            /**
             * onSpFinished only resets the flags; dismissing the dialog is left to onUIFinished.
             */
            override fun onSpFinished(sPConsents: SPConsents) {
                log.d("[onSpFinished]")
                loadingMessage = false
                showingPrivacyManager = false
            }

            override fun onError(error: Throwable) {
                // This is the only callback that dismisses the progress dialog through
                // runOnMainFunction; the others call dismissProgressDialog directly.
                FlipboardManager.instance.runOnMainFunction {
                    flipboardActivity.dismissProgressDialog()
                }
                // The flags are read before they are reset, so the message names the failed
                // operation. For example, with loadingMessage true the text ends in " when showing
                // message". If both flags are set, loadingMessage wins.
                val message = "SourcePoint library failed to load" + when {
                    loadingMessage -> " when showing message"
                    showingPrivacyManager -> " when showing privacy manager"
                    else -> ""
                }
                log.d("[onError] $message: $error")
                CrashReporter.reportNonFatal(error, message)
                loadingMessage = false
                showingPrivacyManager = false
            }

            /**
             * Dismisses whichever dialog exists, then detaches the view from its current parent so
             * it no longer sits in that hierarchy.
             */
            override fun onUIFinished(view: View) {
                log.d("[onUIFinished]")
                dialog?.dismiss()
                messageDialog?.dismiss()
                (view.parent as? ViewGroup)?.removeView(view)
            }

            /**
             * Logs the stored state through the getters below, then notifies subscribers. The
             * flags are not reset here; onSpFinished or closing the dialog does that.
             */
            override fun onConsentReady(consent: SPConsents) {
                log.d("[onConsentReady] >>")
                flipboardActivity.dismissProgressDialog()
                log.d("   CCPA applies: $isCcpaApplies, consent: $ccpaConsent")
                log.d("   GDPR applies: $isGdprApplies, consent: $gdprConsent")
                consentStatusFlow.post("")
                log.d("<< [onConsentReady]")
            }

            /**
             * Returns the action unchanged, so the user's choice passes on without modification.
             */
            override fun onAction(view: View, consentAction: ConsentAction): ConsentAction {
                log.d("[onAction] action type: ${consentAction.actionType.name}")
                return consentAction
            }

            override fun onNativeMessageReady(message: MessageStructure, messageController: NativeMessageController) {
                log.d("[onNativeMessageReady]")
            }

            override fun onNoIntentActivitiesFound(url: String) {
                log.d("[onNoIntentActivitiesFound]")
            }
        }
    }

    /**
     * Reads the library's stored consents on every access. A missing or blank USP string yields
     * null.
     */
    val ccpaConsent: String?
        get() = userConsents(FlipboardManager.instance.context).ccpa?.consent?.uspstring?.nullIfBlank()

    /**
     * Same as ccpaConsent, but for the GDPR consent string.
     */
    val gdprConsent: String?
        get() = userConsents(FlipboardManager.instance.context).gdpr?.consent?.euconsent?.nullIfBlank()

    /**
     * Show the message, if needed, and/or retrieve user choices.
     */
    @JvmStatic
    fun tryRetrieveConsentStatus(flipboardActivity: FlipboardActivity): Boolean {
        // Returns true only when a load actually starts. It returns false when both campaigns are
        // disabled, when consent is already stored, or when a load is in progress. The activity's
        // simple class name is used only in log text.
        with(flipboardActivity.javaClass.simpleName) {
            if (!InternalToolsFragment.isGdprConsentEnabled && !InternalToolsFragment.isCcpaConsentEnabled) {
                log.d("[tryRetrieveConsentStatus] entry point: $this, skipping (consent disabled)")
                return false
            }
            if (hasStoredConsent) {
                log.d("[tryRetrieveConsentStatus] entry point: $this, skipping (consent status already retrieved)")
                return false
            }
            if (loadingMessage) {
                log.d("[tryRetrieveConsentStatus] entry point: $this, skipping (already loading message)")
                return false
            }
            // Set before the load begins and left true until a callback, dialog close or activity
            // destruction clears it.
            loadingMessage = true
            log.d("[tryRetrieveConsentStatus] entry point: $this, loading message, has Flipboard user ID: ${(FlipboardManager.instance.currentUser.userId != "0")}")
            // Passes false, so the first message cannot be dismissed by the user, and passes the
            // user id only when it is not "0".
            createSpConsentLib(flipboardActivity, false).loadMessage(FlipboardManager.instance.currentUser.userId.takeIf { it != "0" })
            return true
        }
    }

    /**
     * First clears the library's own data, then removes these extra keys from the default shared
     * preferences.
     */
    fun clearAllConsentData(context: Context) {
        log.info("[clearAllConsentData]")
        clearAllData(context)
        // These keys are removed from the default shared preferences in addition to clearAllData.
        PreferenceManager.getDefaultSharedPreferences(context).edit {
            remove("sp.ccpa.authId")
            remove("sp.ccpa.metaData")
            remove("sp.ccpa.ccpaApplies")
            remove("sp.ccpa.userConsent")
        }
    }

    val isCcpaApplies: Boolean
        get() {
            return campaignApplies(FlipboardManager.instance.context, CampaignType.CCPA)
        }

    val isGdprApplies: Boolean
        get() {
            return campaignApplies(FlipboardManager.instance.context, CampaignType.GDPR)
        }

    /**
     * True if either campaign applies or either consent string is stored, and is used as the sign
     * that a status was already retrieved. For example, CCPA applying with no USP string yet still
     * counts as stored, so tryRetrieveConsentStatus will not reload.
     */
    private val hasStoredConsent: Boolean
        get() = isCcpaApplies || ccpaConsent != null || isGdprApplies || gdprConsent != null

    /**
     * @return true if:
     * - CCPA consent is disabled, or
     * - CCPA applies and the user consented, or
     * - CCPA does not apply and we successfully retrieved the consent status.
     */
    fun hasCcpaConsent(): Boolean {
        // When the toggle is off, this always returns true, whatever is stored.
        if (!InternalToolsFragment.isCcpaConsentEnabled) {
            return true
        }

        if (!hasStoredConsent) {
            return false
        }

        // For example, with the toggle on, CCPA applying and ccpaConsent null, the result is
        // false. With CCPA not applying but a GDPR string stored, the result is true.
        return !(isCcpaApplies && ccpaConsent == null)
    }

    /**
     * @return true if:
     * - GDPR consent is disabled, or
     * - GDPR applies and the user consented, or
     * - GDPR does not apply and we successfully retrieved the consent status.
     */
    fun hasGdprConsent(): Boolean {
        if (!InternalToolsFragment.isGdprConsentEnabled) {
            return true
        }

        if (!hasStoredConsent) {
            return false
        }

        // Same rule as the CCPA check, applied to the GDPR campaign and gdprConsent.
        return !(isGdprApplies && gdprConsent == null)
    }

    /**
     * Pending only when at least one campaign is enabled and nothing is stored yet; with both
     * toggles off it is never pending.
     */
    val isConsentStatusPending: Boolean
        get() {
            if (InternalToolsFragment.isCcpaConsentEnabled || InternalToolsFragment.isGdprConsentEnabled) {
                return !hasStoredConsent
            }

            return false
        }

    /**
     * Alias for isConsentStatusPending.
     */
    fun isWaitingForConsent(): Boolean = isConsentStatusPending

    /**
     * Alias for tryRetrieveConsentStatus, with the same return value.
     */
    fun checkConsent(flipboardActivity: FlipboardActivity): Boolean = tryRetrieveConsentStatus(flipboardActivity)

    fun tryShowConsentPrivacyManager(activity: FlipboardActivity) {
        if (showingPrivacyManager) {
            log.info("[tryShowConsentPrivacyManager] skipping (already showing privacy manager)")
            return
        }

        // CCPA is chosen first when both campaigns apply. If neither enabled campaign applies, the
        // method returns without loading and showingPrivacyManager stays false.
        val campaignType = when {
            InternalToolsFragment.isCcpaConsentEnabled && isCcpaApplies -> CampaignType.CCPA
            InternalToolsFragment.isGdprConsentEnabled && isGdprApplies -> CampaignType.GDPR
            else -> {
                log.info("[tryShowConsentPrivacyManager] skipping (consent not needed)")
                return
            }
        }

        showingPrivacyManager = true
        log.info("[tryShowConsentPrivacyManager] loading privacy manager for ${campaignType.name}")

        // Passes true, so on phones the user can cancel the privacy manager sheet.
        val spConsentLib = createSpConsentLib(activity, true)
        // The id depends on both the campaign type and the app flavour, and the when covers both
        // campaign types picked above.
        val privacyManagerId = when (campaignType) {
            CampaignType.CCPA -> if (FlipboardManager.instance.isBoxerApp) "758439" else "758436"
            CampaignType.GDPR -> if (FlipboardManager.instance.isBoxerApp) "758440" else "758457"
        }
        // Opens the privacy manager on its PURPOSES tab for the selected campaign.
        spConsentLib.loadPrivacyManager(privacyManagerId, PMTab.PURPOSES, campaignType)
    }
}
