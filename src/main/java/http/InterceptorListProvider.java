package http;

import java.util.ArrayList;
import java.util.List;

import flipboard.service.FlipboardManager;
import okhttp3.Interceptor;

/** The interceptors of the hub's HTTP client, which every client of the app starts from. */
public final class InterceptorListProvider {
    public static List<Interceptor> provide() {
        return new ArrayList<>(FlipboardManager.getInstance().getNetworkManager().okHttp().interceptors());
    }
}
