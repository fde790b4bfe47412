package flipboard.util

import android.view.View

/** A metering page: it reports how the reader left it and hands its logo, subscribe and sign-in taps to its host. */
interface MeteringView {
    fun setExitPath(exitPath: MeteringHelper.ExitPath)

    fun getViewType(): MeteringHelper.ViewType

    fun setLogoClickListener(listener: View.OnClickListener)

    fun setSubscribeClickListener(listener: View.OnClickListener)

    fun setSignInClickListener(listener: View.OnClickListener)
}
