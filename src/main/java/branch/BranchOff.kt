package branch

import app.injection.SessionProvider

/**
 * Branch attribution switched off, as the app runs when its setup gives no provider: the app module's
 * session ([SessionProvider]), which is never started, so no link brought the user in and there is no
 * invite or topic to hand on.
 */
@JvmField
val BranchOff: BranchProvider = SessionProvider().createSession()
