package connection;

import androidx.fragment.app.Fragment;

import flipboard.io.RequestLogger;

/** A fragment the dependency component injects: it is handed the request logger of the app's connections. */
public class ConnectionFragment extends Fragment {
    public RequestLogger networkManager;
}
