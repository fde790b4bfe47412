package flipboard.util

import bo.g_2
import flipboard.model.flapresponse.FlipboardBaseResponse

/** A [g_2] that fails when reporting a user did not succeed */
object ReportUserResponseHandler : g_2<FlipboardBaseResponse> {
    override fun accept(flipboardBaseResponse: FlipboardBaseResponse) {
        // A false success flag becomes a RuntimeException, so callers see an error instead of a
        // normal response.
        if (!flipboardBaseResponse.success) {
            throw RuntimeException("Report user failed!")
        }
    }
}
