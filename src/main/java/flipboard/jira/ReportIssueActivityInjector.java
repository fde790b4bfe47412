package flipboard.jira;

import flipboard.io.RequestLogger;

/** Hands the issue report screen the request logger whose requests it attaches. */
public final class ReportIssueActivityInjector {
    public static void injectNetworkManager(ReportIssueActivity instance, RequestLogger requestLogger) {
        instance.setRequestLogger(requestLogger);
    }
}
