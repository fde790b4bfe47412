package fragments;

import androidx.fragment.app.Fragment;

import flipboard.service.FlipboardManager;

/** A fragment the dependency component injects: it is handed the app's hub. */
public class FlipboardFragment extends Fragment {
    public FlipboardManager flipboardManager;
}
