package flipboard.activities

import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import flipboard.core.R
import flipboard.service.FlipboardManager

/**
 * Lets the user choose how densely a section (the one named by the extra "extra_section_id") lays
 * out its items: automatic, fewer and larger, or more and smaller. The choice is kept per section;
 * the section's pages follow it (see [itemsPerPageChange]).
 */
class SettingsDensityActivity : FlipboardActivity() {

    override fun getScreenName(): String = "settings_density"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sectionId = intent.getStringExtra("extra_section_id")
        if (sectionId == null) {
            finish()
            return
        }
        val current = getDensity(sectionId)
        val group = RadioGroup(this)
        DENSITIES.forEachIndexed { index, density ->
            group.addView(RadioButton(this).apply {
                id = index + 1
                text = getDensityDisplayString(density, false)
                isChecked = density == current
            })
        }
        group.setOnCheckedChangeListener { _, checkedId ->
            val density = DENSITIES[checkedId - 1]
            FlipboardManager.instance.prefs.edit().putString(prefKey(sectionId), density).apply()
        }
        setTitle(R.string.prominence_override_density_display)
        setContentView(group)
    }

    companion object {
        const val DENSITY_AUTO = "auto"
        const val DENSITY_LOW = "low"
        const val DENSITY_HIGH = "high"
        private val DENSITIES = listOf(DENSITY_AUTO, DENSITY_LOW, DENSITY_HIGH)

        private fun prefKey(sectionId: String) = "prominence_override_$sectionId"

        /** The density chosen for the section; automatic until one is chosen. */
        @JvmStatic
        fun getDensity(sectionId: String): String =
            FlipboardManager.instance.prefs.getString(prefKey(sectionId), null) ?: DENSITY_AUTO

        /** How many items a page of the section holds more (or, negative, fewer) than it would automatically. */
        @JvmStatic
        fun itemsPerPageChange(sectionId: String): Int = when (getDensity(sectionId)) {
            DENSITY_LOW -> -1
            DENSITY_HIGH -> 1
            else -> 0
        }

        /** The density's name to show; [short] gives the one word the section menu shows. */
        @JvmStatic
        fun getDensityDisplayString(density: String?, short: Boolean): String {
            val resources = FlipboardManager.instance.context.resources
            return when (density) {
                DENSITY_LOW -> resources.getString(if (short) R.string.density_low_short else R.string.density_low)
                DENSITY_HIGH -> resources.getString(if (short) R.string.density_high_short else R.string.density_high)
                else -> resources.getString(if (short) R.string.density_auto_short else R.string.density_auto)
            }
        }
    }
}
