package flipboard.gui;

import android.view.View;

/**
 * A page of a home screen that reloads its content when asked and shows it in {@link #getView()}.
 * Its host hands on its own pause and resume; resuming reloads the page.
 */
public interface Refreshable {
    void refresh(String previousPage, String source);

    void reset();

    View getView();

    default void resume(String previousPage, String source) {
        refresh(previousPage, source);
    }

    default void pause() {
    }
}
