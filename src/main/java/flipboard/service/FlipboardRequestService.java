package flipboard.service;

/**
 * Callbacks of requests to the Flipboard API: each request ends in onSuccess with its result or in
 * onFailure with the message to show.
 */
public final class FlipboardRequestService {
    private FlipboardRequestService() {
    }

    public interface Callback<T> {
        void onSuccess(T result);

        void onFailure(String message);
    }

    public interface ResponseCallback<T> extends Callback<T> {
    }

    public interface RequestCallback<T> extends Callback<T> {
    }

    public interface ResponseListener<T> extends Callback<T> {
    }
}
