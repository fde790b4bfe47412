package http;

import android.app.Application;

import flipboard.boxer.BoxerApplication;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** The start's network set-up: builds the hub's HTTP client, which the API clients derive theirs from. */
public final class HttpComponentProvider {
    public static Function1<Application, Unit> provide() {
        return application -> {
            ((BoxerApplication) application).service.getNetworkManager().getHttpClient();
            return Unit.INSTANCE;
        };
    }
}
