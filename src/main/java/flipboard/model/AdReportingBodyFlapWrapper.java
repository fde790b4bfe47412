package flipboard.model;

/** The body of an ad report: the ad's data as a JSON string under "adInfo". */
public class AdReportingBodyFlapWrapper {
    public final String adInfo;

    public AdReportingBodyFlapWrapper(String adInfo) {
        this.adInfo = adInfo;
    }
}
