/*
 * Sealed RecyclerView view-holder base that the holders here, such as NativeAdViewHolder, extend.
 */
package app.briefing.items

import android.view.View
import androidx.recyclerview.widget.RecyclerView

sealed class ListViewHolder(view: View) : RecyclerView.ViewHolder(view)
