package flipboard.model.flapresponse;

/** The reply to an ad report; with needsSignedUrl it carries the URL the report data goes to. */
public class AdReportResponse extends FlipboardBaseResponse {
    public String signedUrl;
}
