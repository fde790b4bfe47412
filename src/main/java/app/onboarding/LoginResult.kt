package app.onboarding

import android.content.Intent

/**
 * Result of the login flow
 *
 * @param resultCode The result code that was returned from the login flow
 * @param success Whether the login was successful
 * @param isSignUpOrLoginCompleted Whether the sign up or login was completed
 * @param loggedIntoExistingAccount Whether the user logged into an existing account
 * @param data The data that was returned from the login flow
 */
    data class LoginResult(val resultCode: Int,
                           val success: Boolean,
                           val isSignUpOrLoginCompleted: Boolean,
                           val loggedIntoExistingAccount: Boolean,
                           val data: Intent?)
