/*
 * Binds an end card model into a background picture and a fresh set of topic tags. ButterKnife
 * binds the view fields in onFinishInflate, so setEndCard must be called only after inflation.
 * Each tag's click fires a VIEW intent for that tag's own topic URL.
 */
package flipboard.boxer.gui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.boxer.app.R;
import flipboard.boxer.gui.image.BoxerImageView;
import flipboard.boxer.model.EndCard;
import flipboard.boxer.network.VolleyManager;

/** The card after the older feed's last briefing: a background picture and the topics it links to, each opening its page. */
public class EndCardView extends FrameLayout {
    BoxerImageView background;
    ViewGroup topicContainer;
    ViewStub endCardStub;

    public EndCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The view fields are null until this bind runs.
        ButterKnife.bind(this);
    }

    public void setEndCard(EndCard endCard) {
        // With no image or URL the earlier picture stays, as nothing clears it here.
        if (endCard.backgroundImage != null && endCard.backgroundImage.url != null) {
            background.setImageUrl(endCard.backgroundImage.url, VolleyManager.getInstance().largeImageLoader);
        }
        // Clearing first stops tags from an earlier card piling up when the view is reused.
        topicContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final EndCard.LinkedTopic topic : endCard.linkedTopics) {
            // attachToRoot is false, so the tag gets the container's layout params but is added by
            // hand below.
            TextView view = (TextView) inflater.inflate(R.layout.topic_tag_box, topicContainer, false);
            view.setText(topic.name);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // topic is final per loop pass, so each listener keeps its own topic's URL.
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(topic.url)));
                }
            });
            topicContainer.addView(view);
        }
    }
}
