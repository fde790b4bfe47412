/*
 * Builds the widget settings screen from two sections: a pin-to-home action and a radio list of
 * widget update intervals. The pin action appears only on API 26 and above, and only when the
 * launcher supports pinning. Clicking it logs a usage event and asks AppWidgetManager to pin
 * PrimaryWidgetProvider, with a broadcast to FlipboardWidgetPinBroadcastReceiver as the success
 * callback. The interval list reads and writes its value through WidgetModule and stores NEVER
 * first when no interval has been saved yet.
 */
package settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.core.R
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.RadioButtonPreference
import flipboard.toolbox.usage.UsageEvent
import flipboard.widget.FlipboardWidgetPinBroadcastReceiver
import app.util2.PendingIntentFlags
import widget.PrimaryWidgetProvider
import widget.WidgetModule

class WidgetSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        // Both sections are added before the screen is set, so the pin section appears above the
        // interval list.
        preferenceManager.createPreferenceScreen(context).apply {
            addPinWidgetPreference(context, this)
            addWidgetUpdateFrequency(context, this)
            setPreferenceScreen(this)
        }
    }

    private fun addPinWidgetPreference(context: Context, parentPreferenceScreen: PreferenceScreen) {
        // Pinning calls exist only from API 26 (O), so below that the whole section is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        // The divided category is added before pinning support is checked, so on API 26 and above
        // it appears even when it stays empty.
        val addToHomePrefCategory = FLPreferenceCategory(context)
        addToHomePrefCategory.setShowDivider(true)
        addToHomePrefCategory.setIconSpaceReserved(false)
        parentPreferenceScreen.addPreference(addToHomePrefCategory)
        val appWidgetManager = context.getSystemService(AppWidgetManager::class.java)

        // The pin row is added only when an AppWidgetManager is available and the launcher reports
        // that it supports pin requests.
        if (appWidgetManager != null && appWidgetManager.isRequestPinAppWidgetSupported()) {
            val pinIntoHome = Preference(context).apply {
                setTitle(R.string.add_widget_to_home)
                setOnPreferenceClickListener {
                    requestPinWidget(context, appWidgetManager, it)
                    true
                }
                setIconSpaceReserved(false)
            }
            addToHomePrefCategory.addPreference(pinIntoHome)
        }
    }

    /**
     * The usage event is logged before the pin request, so it is recorded whether or not the user
     * goes on to accept the pin.
     */
    private fun requestPinWidget(context: Context, appWidgetManager: AppWidgetManager, button: Preference): Boolean {
        val analyticsUsageEvent = UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.general,
        )
        analyticsUsageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.pin_widget_to_home)
        analyticsUsageEvent.submit()
        // The broadcast is immutable, and with request code 0 and the same intent,
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent rather than creating a second one.
        val successIntent = PendingIntent.getBroadcast(
            /* context = */ context,
            /* rc = */ 0,
            /* intent = */ Intent(context, FlipboardWidgetPinBroadcastReceiver::class.java),
            /* flags = */ PendingIntentFlags.applyMutability(PendingIntent.FLAG_UPDATE_CURRENT, false),
        )
        // This only asks the launcher to pin the widget. The success broadcast is sent only if the
        // widget is actually placed.
        appWidgetManager.requestPinAppWidget(
            /* provider = */ ComponentName(context, PrimaryWidgetProvider::class.java),
            /* extras = */ null,
            /* successCallback = */ successIntent,
        )
        return true
    }

    private fun addWidgetUpdateFrequency(context: Context, parentPreferenceScreen: PreferenceScreen) {
        val updateFrequencyCategory = PreferenceCategory(context)
        updateFrequencyCategory.setTitle(R.string.widget_update_frequency)
        updateFrequencyCategory.setIconSpaceReserved(false)
        parentPreferenceScreen.addPreference(updateFrequencyCategory)

        // When no interval key is stored yet, NEVER is saved first, so a stored value exists
        // before the rows compare against getUpdateInterval.
        if (!WidgetModule.getPreferences().contains("pref_key_widget_update_interval_millis")) {
            WidgetModule.setUpdateInterval(WidgetModule.WidgetModuleCompanion.UpdateInterval.NEVER)
        }

        var currentCheckedPreference: CheckBoxPreference? = null
        // One row is built per UpdateInterval value, in declaration order, and each row's listener
        // shares currentCheckedPreference to keep a single row checked.
        for (updateInterval in WidgetModule.WidgetModuleCompanion.UpdateInterval.values()) {
            RadioButtonPreference(context).run {
                setTitle(updateInterval.displayNameResId)
                setChecked(WidgetModule.getUpdateInterval() == updateInterval)
                if (isChecked) {
                    currentCheckedPreference = this
                }
                setOnPreferenceClickListener {
                    if (currentCheckedPreference != this) {
                        currentCheckedPreference?.setChecked(false)
                        currentCheckedPreference = this
                    }
                    // The interval is written even when the row that is already checked is clicked
                    // again.
                    WidgetModule.setUpdateInterval(updateInterval)
                    true
                }
                setIconSpaceReserved(false)
                updateFrequencyCategory.addPreference(this)
            }
        }
    }
}
