/*
 * On each bind, wires the help button of its widget layout to open helpArticleId on the Activity
 * found behind the button's context.
 */
package flipboard.preference

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.widget.ImageView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import ads.HelpshiftSupport
import flipboard.core.R

/**
 * A settings row with a help button beside it that opens the help article [helpArticleId].
 */
class PreferenceWithContextualHelp(context: Context, val helpArticleId: String) : Preference(context) {
    init {
        widgetLayoutResource = R.layout.preference_widget_help
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // If the layout has no such button, the row gets no listener.
        holder.findViewById(R.id.preference_help_button)?.setOnClickListener { view ->
            var c: Context? = view.context
            // Unwraps context wrappers until an Activity turns up; if none is found, the click
            // does nothing.
            while (c is ContextWrapper && c !is Activity) c = c.baseContext
            (c as? Activity)?.let { HelpshiftSupport.showPublishConversation(it, helpArticleId) }
        }
    }
}
