/*
 * Returns the DeviceInfo from AppModule.provideDeviceInfo, throwing NullPointerException on null.
 */
package app.di;

import appconfig.DeviceInfo;

import dagger.internal.Preconditions;

public final class ServiceProvider {
  public static DeviceInfo provide() {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideDeviceInfo());
  }
}
