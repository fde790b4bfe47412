package app.di;

import flipboard.service.FlapBaseUrlSettings;
import flipboard.service.FlipboardManager;
import selecturl.ComposeUrlProvider;

/** The flip composer's compose page: the main API's page that composes a post for a service, for the signed-in user. */
public final class CreateFlipDependencyProvider {
    public static ComposeUrlProvider provide() {
        return serviceId -> FlapBaseUrlSettings.INSTANCE.getBaseUrl() + "/v1/social/compose/" + FlipboardManager.getInstance().getCurrentUser().uid
                + "?service=" + serviceId;
    }
}
