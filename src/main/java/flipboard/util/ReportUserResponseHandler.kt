package flipboard.util

import io.reactivex.rxjava3.functions.Consumer
import flipboard.model.flapresponse.FlipboardBaseResponse

/** A [Consumer] that fails when reporting a user did not succeed */
object ReportUserResponseHandler : Consumer<FlipboardBaseResponse> {
    override fun accept(flipboardBaseResponse: FlipboardBaseResponse) {
        // A false success flag becomes a RuntimeException, so callers see an error instead of a
        // normal response.
        if (!flipboardBaseResponse.success) {
            throw RuntimeException("Report user failed!")
        }
    }
}
