package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import flipboard.core.R

/**
 * A user's name, with the verified mark after it when the user is verified.
 */
class UsernameTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    /** [verifiedType] is the kind of verification the server gives the user (null when not verified). */
    fun setVerifiedType(verifiedType: String?) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (verifiedType != null) R.drawable.ic_verified_checkmark else 0, 0)
    }
}
