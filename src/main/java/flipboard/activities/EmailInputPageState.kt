/*
 * Holds, for each of four email input states, three string resource ids for the header, subheader
 * and button text, each marked @StringRes.
 */
package flipboard.activities

import androidx.annotation.StringRes
import flipboard.core.R.string as StringResources

enum class EmailInputPageState(@StringRes val headerTextResId: Int, @StringRes val subheaderTextResId: Int, @StringRes val buttonTextResId: Int) {

    /**
     * Both email-entry states use the same next button and differ only in their header and
     * subheader.
     */
    INPUT_EMAIL(
        headerTextResId = StringResources.first_launch_cover_title,
        subheaderTextResId = StringResources.fl_account_login_or_signup,
        buttonTextResId = StringResources.next_button
    ),
    INPUT_EMAIL_LOGIN_ONLY(
        headerTextResId = StringResources.first_launch_cover_page_sign_in,
        subheaderTextResId = StringResources.fl_account_login_subheader,
        buttonTextResId = StringResources.next_button
    ),
    /**
     * Both password states reuse their header string as the button label, so the header and the
     * button read the same.
     */
    INPUT_PASSWORD_LOGIN(
        headerTextResId = StringResources.first_launch_cover_page_sign_in,
        subheaderTextResId = StringResources.fl_account_login_subheader,
        buttonTextResId = StringResources.first_launch_cover_page_sign_in
    ),
    INPUT_PASSWORD_SIGNUP(
        headerTextResId = StringResources.fl_account_create_button_title,
        subheaderTextResId = StringResources.fl_account_signup_subheader,
        buttonTextResId = StringResources.fl_account_create_button_title
    )
}
