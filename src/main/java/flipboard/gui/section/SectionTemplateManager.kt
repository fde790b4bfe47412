package flipboard.gui.section

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.model.SectionPageTemplate

/**
 * The page templates sections are laid out with, and the one forced on every page for a while
 * (an internal tool to look at a template with real items).
 */
object SectionTemplateManager {
    /** The templates the layout code lays pages out with. */
    val templates = ArrayList<SectionPageTemplate>(PageTemplates.byItemCount)

    private var forcedTemplate: SectionPageTemplate? = null

    fun getForcedTemplate(): SectionPageTemplate? = forcedTemplate

    fun forceTemplate(template: SectionPageTemplate?) {
        forcedTemplate = template
    }

    /** Lets the user pick the template to force, or none; [onSelected] gets the name shown for the pick. */
    fun showTemplatePicker(context: Context, onSelected: (String) -> Unit) {
        val names = listOf(NOT_FORCED) + templates.map { it.name ?: "" }
        MaterialAlertDialogBuilder(context)
            .setTitle("Force section template")
            .setItems(names.toTypedArray()) { _, which ->
                forcedTemplate = if (which == 0) null else templates[which - 1]
                onSelected(names[which])
            }
            .show()
    }

    private const val NOT_FORCED = "(Not forced)"
}
