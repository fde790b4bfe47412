package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.boards.ProfilePageView

/**
 * The user's profile page ([ProfilePageView]) as the fragment that [ProfileActivity] shows; entering it
 * fetches the user's counts and lists again.
 */
class ProfileFragment : Fragment() {
    private var page: ProfilePageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ProfilePageView(requireContext()).also { page = it }

    override fun onResume() {
        super.onResume()
        page?.onEnter(null, arguments?.getString("extra_nav_from"))
    }

    override fun onPause() {
        page?.onHidden()
        super.onPause()
    }
}
