package flipboard.gui;

import android.view.View;

/**
 * A page of a home screen that reloads its content when asked and shows it in {@link #getView()}.
 * Its host hands on its own pause and resume; resuming reloads the page.
 */
public interface Refreshable {
    void refresh(String s, String s2);

    void reset();

    View getView();

    default void resume(String s, String s2) {
        refresh(s, s2);
    }

    default void pause() {
    }
}
