package flipboard.boxer.v;

import android.content.Intent;
import android.view.View;

/**
 * The header's settings button: opens the topic grid of the flip-page screens.
 */
class SettingsClickListener implements View.OnClickListener {
    private final TopicHeader header;

    SettingsClickListener(TopicHeader header) {
        this.header = header;
    }

    @Override
    public void onClick(View v) {
        header.getContext().startActivity(new Intent(header.getContext(), VProfileActivity.class));
    }
}
