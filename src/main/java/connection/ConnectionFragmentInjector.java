package connection;

import flipboard.io.RequestLogger;

/** Hands a {@link ConnectionFragment} the request logger of the app's connections. */
public final class ConnectionFragmentInjector {
    public static void injectNetworkManager(ConnectionFragment instance, RequestLogger requestLogger) {
        instance.networkManager = requestLogger;
    }
}
