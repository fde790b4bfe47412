/*
 * List holder for a view that needs no binding beyond the view itself.
 */
package app.briefing.items

import android.view.View

internal class GenericViewHolder(
    view: View
) : ListViewHolder(view)
