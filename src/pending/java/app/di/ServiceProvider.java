package app.di;

import appinfo.DeviceInfo;

import inject.Factory;
import inject.Preconditions;

public final class ServiceProvider implements Factory {
  /**
   * Throws if the module returns null, so injected dependents never see null.
   */
  public static DeviceInfo provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.deviceInfo());
  }
}
