package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import flipboard.core.R

/** A user's name, with a badge after it when the account is verified (its verified type given). */
class UsernameTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    /** The kind of verification shown, or null for none. */
    var verifiedType: String? = null
        private set

    fun setVerifiedType(type: String?) {
        verifiedType = type?.takeIf { it.isNotEmpty() }
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (verifiedType != null) R.drawable.ic_verified_badge else 0, 0)
    }
}
