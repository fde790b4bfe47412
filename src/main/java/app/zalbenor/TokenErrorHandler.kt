/*
 * Removes the given preference from its category on any error it receives, so the row disappears.
 */
package app.zalbenor

import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import io.reactivex.rxjava3.functions.Consumer

internal class TokenErrorHandler(
    private val category: PreferenceCategory,
    private val preference: Preference
) : Consumer<Throwable> {
  override fun accept(t: Throwable) {
    category.removePreference(preference)
  }
}
