/*
 * Feeds a RecyclerView with one row per topic id from TopicManager followed by a single footer
 * card, so the item count is the topic count plus one. Topic rows show their checked state from
 * checkedStates, keyed by adapter position. User toggles update that map and the shared Topics
 * object's topicIds, then submit a subscribe or unsubscribe usage event. The adapter also serves
 * as each row's OnUncheckListener, refusing to drop the last selected topic, and saveTopics hands
 * the edited Topics and a changed flag back to TopicManager.
 */
package flipboard.boxer.gui;

import android.graphics.ColorMatrix;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import flipboard.boxer.settings.TopicManager;
import app.zalbenor.SwipeToHomeActivity;
import ads.BriefingNavigator;
import flipboard.boxer.model.Topics;
import flipboard.briefings.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ImageManager;

import java.util.List;

/**
 * Adapter of topic list.
 */
public class TopicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TopicItemView.OnUncheckListener {
    /**
     * Declared final with constant initializers, so they can serve as case labels in
     * onCreateViewHolder.
     */
    private final int viewTypeTopic = 0;
    private final int viewTypeFooter = 1;
    private final List<String> topicIds;
    /**
     * Positions never set read as false, so rows start unchecked until the user taps them.
     */
    SparseBooleanArray checkedStates = new SparseBooleanArray();
    final Topics topics;
    private LayoutInflater inflater;
    SwipeToHomeActivity activity;
    RecyclerView recyclerView;
    /**
     * Set on the first user toggle and never reset here; saveTopics passes it to TopicManager.
     */
    private boolean hasChanges = false;

    public TopicAdapter(SwipeToHomeActivity activity, RecyclerView recyclerView) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        topicIds = TopicManager.getInstance().getTopicIds();
        this.recyclerView = recyclerView;

        topics = TopicManager.getInstance().getTopics();
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
    }

    /** Binds every cell again: the footer's text follows the signed-in user's topics. */
    void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Returns -1 when the id is not in the list, as List.indexOf does; the footer has no id.
     */
    public int indexOfTopic(String topicIdentifier) {
        return topicIds.indexOf(topicIdentifier);
    }

    class TopicViewHolder extends RecyclerView.ViewHolder {
        public TopicItemView topicItemView;

        public TopicViewHolder(View itemView) {
            super(itemView);
            topicItemView = (TopicItemView) itemView.findViewById(R.id.topic_item);
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        public View moreButtonLayout;
        public Button moreButton;

        public FooterViewHolder(View itemView) {
            super(itemView);
            moreButtonLayout = itemView.findViewById(R.id.more_button_layout);
            moreButton = (Button) itemView.findViewById(R.id.more_button);
        }

        public void updateButtonText() {
            int stringId;

            // Re-evaluated on every bind, so the label tracks whether the current user follows any
            // topics.
            if (FlipboardManager.getInstance().getCurrentUser().hasFollowedTopics()) {
                stringId = R.string.cta_category_picker_topics;
            } else {
                stringId = R.string.go_to_my_flipboard;
            }
            moreButton.setText(this.itemView.getResources().getText(stringId));
        }
    }

    @Override
    public int getItemCount() {
        return topicIds.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 to size-1 are topics and position size is the footer; with 5 topics,
        // position 5 gives the footer.
        if (position < topicIds.size()) {
            return viewTypeTopic;
        }
        return viewTypeFooter;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (position < topicIds.size()) {
            final String topicId = topicIds.get(position);

            TopicItemView topicItemView = ((TopicViewHolder) holder).topicItemView;
            topicItemView.setTopic(topicId);
            // Non-animated restore, which does not fire the state listener, so binding a recycled
            // view never edits topics.
            topicItemView.setChecked(checkedStates.get(position));

            // topic cover image
            String topicImageUrl = TopicManager.getTopicImageUrl(topicId);
            topicItemView.setTopicImage(topicImageUrl);

            // The listener captures this bind's position and topicId; each rebind replaces it, so
            // a recycled view reports against its current row.
            topicItemView.setOnStateChangeListener(new TopicItemView.OnStateChangeListener() {
                @Override
                public void onStateChanged(boolean checked) {
                    hasChanges = true;

                    checkedStates.put(position, checked);
                    UsageEvent event;
                    if (checked) {
                        // Edits the Topics object obtained from TopicManager; nothing here writes
                        // it out until saveTopics is called.
                        topics.topicIds.add(topicId);
                        event = UsageEvent.create(UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.section);
                    } else {
                        topics.topicIds.remove(topicId);
                        event = UsageEvent.create(UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.section);
                    }
                    // Each toggle submits one event tagged with the topic's section id and the
                    // topic picker as its origin.
                    event.set(UsageEvent.CommonEventData.section_id, TopicManager.getInstance().getSectionId(topicId, null));
                    event.set(UsageEvent.CommonEventData.type, "topic");
                    event.set(UsageEvent.CommonEventData.nav_from, "topic_picker");
                    event.submit();
                }
            });

            // Here this is the adapter, not the anonymous listener, since the call sits outside
            // the inner class.
            topicItemView.setOnUncheckListener(this);
        } else {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            footerViewHolder.updateButtonText();
            footerViewHolder.moreButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BriefingNavigator.launchBriefing(activity, "briefing_profile", "briefing_plus_profile");
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Computed before the view type is known; a 1200-pixel-tall list gives 300-pixel topic
        // rows and a 300-pixel footer.
        int lastViewHeight = parent.getMeasuredHeight() / 4;
        switch (viewType) {
            case viewTypeTopic:
                View itemView = inflater.inflate(R.layout.list_item_topic, parent, false);
                // each row takes a quarter of the list height
                FrameLayout.LayoutParams frameLayoutparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, lastViewHeight);
                itemView.setLayoutParams(frameLayoutparams);
                return new TopicViewHolder(itemView);
            case viewTypeFooter:
                // The footer's background image loads from a fixed address, showing a medium gray
                // placeholder meanwhile.
                FrameLayout footerView = (FrameLayout) inflater.inflate(R.layout.get_flipboard_card, parent, false);
                ImageView imageView = (ImageView) footerView.findViewById(R.id.get_flipboard_background_image);
                ImageManager.createRequestBuilder(this.inflater.getContext()).placeholderResource(R.color.gray_medium).withUrl("https://cdn.example/android_assets/card_background.webp").intoImageView(imageView);
                LinearLayout.LayoutParams linearLayoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, lastViewHeight);
                footerView.setLayoutParams(linearLayoutparams);
                return new FooterViewHolder(footerView);
            default:
                return null;
        }
    }

    @Override
    public boolean cannotUncheck() {
        // True when one or fewer topics remain selected, so the last one stays checked; with
        // topics [a], unticking a is refused and the row shakes.
        return (topics.topicIds.size() <= 1);
    }

    /**
     * Call once editing ends; hasChanges tells TopicManager whether any toggle happened.
     */
    void saveTopics() {
        TopicManager.getInstance().saveTopics(topics, hasChanges);
    }
}
