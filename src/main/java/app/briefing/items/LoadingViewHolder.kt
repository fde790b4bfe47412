/*
 * Loading row holder; it adds no behaviour beyond the base list holder.
 */
package app.briefing.items

import android.view.View

class LoadingViewHolder(view: View) : ListViewHolder(
    view,
)
