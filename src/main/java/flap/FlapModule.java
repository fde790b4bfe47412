package flap;

/** The dependency component's module for the main API (its service is the app's own suspend service, built by FlipboardApiService). */
public final class FlapModule {
}
