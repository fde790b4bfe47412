/*
 * Returns the TocState from ViewModelProvider for the given activity, so repeated calls share one
 * instance.
 */
package flipboard.tv

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

class TocViewModelInitializer(private val activity: FragmentActivity) : () -> FlipboardTvTocActivity.TocState {
    override operator fun invoke(): FlipboardTvTocActivity.TocState =
        ViewModelProvider(activity).get(FlipboardTvTocActivity.TocState::class.java)
}
