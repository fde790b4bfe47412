/*
 * View holder that adds nothing beyond the base list holder.
 */
package app.briefing.items

import android.view.View

class EmptyViewHolder(view: View) : ListViewHolder(
    view,
)
