package activitypub;

import androidx.fragment.app.Fragment;

/** The fragment of the ActivityPub instance picker, which the dependency component injects (it hands it nothing). */
public class InstanceSelectorFragment extends Fragment {
}
