package flipboard.service

import android.content.Context
import android.view.View
import android.widget.EditText
import ads.DialogFactory
import app.util2.nullIfBlank
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.core.R

/**
 * Overrides of Google ad requests set from the debug settings, kept in the settings preferences.
 */
object DfpUnitOverride {
    private const val KEY_FLCPM_OVERRIDE = "pref_key_flcpm_override"
    private const val KEY_GAM_UNIT_ID_OVERRIDE = "pref_key_gam_unit_id_override"
    private const val KEY_GAM_UNIT_NAME_OVERRIDE = "pref_key_gam_unit_name_override"
    private const val KEY_PRE_ROLL_OVERRIDE = "pref_key_pre_roll_ad_unit_id_override"
    private const val KEY_CUSTOM_OVERRIDES = "pref_key_gam_unit_id_custom_overrides"

    private val prefs get() = PreferencesStore.getSettingsPreferences()

    /** The header-bidding price (FLCPM) to send instead of the winning bid's; null when none is set. */
    @JvmStatic
    fun getFlcpmOverride(): String? =
        prefs.getString(KEY_FLCPM_OVERRIDE, null)?.takeIf { it.isNotBlank() }

    /** The ad unit id that feed ad requests use instead of their own; null when none is selected. */
    @JvmStatic
    fun getSelectedAdUnit(): String? = prefs.getString(KEY_GAM_UNIT_ID_OVERRIDE, null)

    @JvmStatic
    fun setSelectedAdUnit(adUnit: String?) = prefs.edit().putString(KEY_GAM_UNIT_ID_OVERRIDE, adUnit).apply()

    @JvmStatic
    fun setSelectedOverrideName(name: String?) = prefs.edit().putString(KEY_GAM_UNIT_NAME_OVERRIDE, name).apply()

    @JvmStatic
    fun getAdUnitIdOverride(): String? = getSelectedAdUnit()

    /** The selected override as the settings show it: its name with its ad unit id, or the id alone. */
    @JvmStatic
    fun getGamUnitId(): String? {
        val unit = getSelectedAdUnit() ?: return null
        return prefs.getString(KEY_GAM_UNIT_NAME_OVERRIDE, null)?.let { "$it ($unit)" } ?: unit
    }

    /** The ad unit id that pre-roll video ad requests use instead of their own; null when none is set. */
    @JvmStatic
    fun getPreRollOverride(): String? = prefs.getString(KEY_PRE_ROLL_OVERRIDE, null)

    @JvmStatic
    fun getPreRollAdUnitIdOverride(): String? = getPreRollOverride()

    /** Ad unit ids added by hand to the overrides list. */
    @JvmStatic
    var customOverrides: Set<String>?
        get() = prefs.getStringSet(KEY_CUSTOM_OVERRIDES, null)
        set(value) = prefs.edit().putStringSet(KEY_CUSTOM_OVERRIDES, value).apply()

    fun showPreRollOverrideDialog(context: Context, onChanged: () -> Unit) =
        showInputDialog(context, "Enter pre-roll ad unit id override", getPreRollOverride()) {
            prefs.edit().putString(KEY_PRE_ROLL_OVERRIDE, it).apply()
            onChanged()
        }

    fun showFlcpmOverrideDialog(context: Context, onChanged: () -> Unit) =
        showInputDialog(context, "Enter FLCPM override", getFlcpmOverride()) {
            prefs.edit().putString(KEY_FLCPM_OVERRIDE, it).apply()
            onChanged()
        }

    fun showAddCustomDialog(context: Context?, onAdded: () -> Unit) {
        context ?: return
        showInputDialog(context, "Enter custom ad unit id", null) { value ->
            if (value != null) {
                customOverrides = (customOverrides ?: emptySet()) + value
                onAdded()
            }
        }
    }

    /** Asks for a value (blank or Remove give null) and hands it to [onValue] on confirm. */
    private fun showInputDialog(context: Context, title: String, current: String?, onValue: (String?) -> Unit) {
        val view = View.inflate(context, R.layout.dialog_edit_text, null)
        val input = view.findViewById<EditText>(R.id.dialog_edit_text_input)!!
        input.setText(current)
        DialogFactory.withTitle(MaterialAlertDialogBuilder(context), title)
            .setView(view)
            .setPositiveButton(R.string.confirm_button) { _, _ -> onValue(input.text.toString().trim().nullIfBlank()) }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton(R.string.remove_button) { _, _ -> onValue(null) }
            .show()
    }
}
