package app.di;

import kotlin.jvm.functions.Function1;

import flipboard.service.Account;
import flipboard.service.FlipboardManager;

/** The avatar of the signed-in user's account on a service: its profile image URL, read when invoked. */
public final class StringMapProvider {
  public static Function1<String, String> provide() {
    return serviceId -> {
      Account account = FlipboardManager.getInstance().getCurrentUser().getAccount(serviceId);
      return account != null && account.getProfileImageUrl() != null ? account.getProfileImageUrl() : "";
    };
  }
}
