/*
 * Binds one feed item to a single item layout, filling whichever image, title, excerpt,
 * attribution, timestamp, topic and read-state views the layout contains. Each view field may be
 * null and is checked before use. bind is the main entry: group holders call it for each slot, and
 * bindItem calls it for the group's first item. It finishes by applying the read state. A click on
 * the whole view goes to a listener with a slot position, while a click on the attribution row
 * opens the publisher's section screen and logs a usage event.
 */
package flipboard.boxer.gui.item;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import butterknife.BindView;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.app.R;
import flipboard.boxer.gui.PublisherActivity;
import flipboard.boxer.gui.TopicTag;
import flipboard.boxer.gui.image.BoxerImageView;
import flipboard.boxer.gui.image.NetworkImageView;
import flipboard.boxer.model.Item;
import flipboard.boxer.model.ItemGroup;
import flipboard.boxer.model.Publisher;
import flipboard.boxer.network.VolleyManager;
import flipboard.boxer.settings.ReadStateManager;
import flipboard.boxer.settings.ReadStateManager.ItemState;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageEvent.CommonEventData;
import flipboard.toolbox.usage.UsageEvent.EventAction;
import flipboard.toolbox.usage.UsageEvent.EventCategory;

import java.util.Date;
import java.util.Map;

/**
 * Holds references for a single item layout
 * Reused for each item of a grid item_group layout as well
 */
public class ItemViewHolder extends BaseItemViewHolder implements View.OnClickListener {
    /**
     * Every bound view is optional, so a layout without an image or attribution still binds.
     */
    @BindView(R.id.feed_item_article_image) BoxerImageView image;

    @BindView(R.id.feed_item_title) TextView title;
    @BindView(R.id.feed_item_excerpt) ExcerptTextView excerpt;
    @BindView(R.id.feed_attribution_container) View attributionContainer;
    @BindView(R.id.feed_attribution_avatar) NetworkImageView avatar;
    @BindView(R.id.feed_attribution_topic) TopicTag topicLabel;
    @BindView(R.id.feed_attribution_name) TextView name;
    @BindView(R.id.feed_attribution_middot) TextView middot;
    @BindView(R.id.feed_attribution_updated) TextView updated;
    @BindView(R.id.feed_attribution_state_indicator) ImageView stateIndicator;
    @BindView(R.id.empty_space) Space emptySpace;

    private String topicId;

    ItemViewHolder(View convertView) {
        super(convertView);
    }

    @Override
    public void setOnItemViewClickListener(final BaseItemViewHolder.OnItemViewClickListener listener) {
        // A standalone item reports position 0, matching the single item it shows.
        setClickListenerAt(listener, 0);
    }

    void setClickListenerAt(final BaseItemViewHolder.OnItemViewClickListener listener, final int position) {
        setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is fixed when the listener is set, not read at click time.
                listener.onItemViewClick(ItemViewHolder.this, v, position);
            }
        });
    }

    /**
     * Sets the item click listener
     */
    protected void setItemClickListener(View.OnClickListener listener) {
        getItemView().setOnClickListener(listener);
    }

    @Override
    public void bindItem(ItemGroup itemGroup, Map<String, Boolean> itemGroupOptions) {
        //bind the first item of the group
        Item item = itemGroup.items.get(0);
        // Requires the group to hold at least one item.
        bind(item, itemGroupOptions);
    }

    private boolean getBooleanOption(Map<String, Boolean> options, String key) {
        Boolean value = options.get(key);
        // A missing key counts as true, so options default to showing the element. With an empty
        // map, the topic, name and middot all show.
        return value == null ? true : value;
    }

    public void bind(Item item, Map<String, Boolean> itemGroupOptions) {
        topicId = item.topic.id;
        getItemView();

        boolean showTopic = getBooleanOption(itemGroupOptions, "show_topic");
        // Records whether an image is actually shown, so the excerpt can adapt its text to that.
        boolean imageViewVisible = false;
        if (image != null) {
            if (item.image != null && item.image.url != null) {
                image.setImage(item.image, true);
                image.setVisibility(View.VISIBLE);
                imageViewVisible = true;
            } else {
                image.setVisibility(View.GONE);
            }
        }

        if (title != null) {
            AndroidUtil.setText(title, item.title);
        }

        if (excerpt != null) {
            excerpt.setExcerptText(item, imageViewVisible);

            //show the empty space unless there is an image view and a visible excerpt
            if (emptySpace != null) {
                // Only checks that an image view exists, not that it is visible. An item with no
                // image but a visible excerpt therefore still hides the space.
                emptySpace.setVisibility(image != null && excerpt.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        }

        if (name != null) {
            boolean hasPublisher = item.publisher != null;
            boolean showAttributionName = getBooleanOption(itemGroupOptions, "show_attribution_name");

            String avatarUrl = null;
            // A publisher name takes priority over the author name. The avatar URL comes from
            // whichever of the two supplied the name.
            if (hasPublisher && item.publisher.name != null) {
                if (showAttributionName) {
                    name.setText(item.publisher.name);
                }
                avatarUrl = item.publisher.imageURL;
            } else if (item.author != null && item.author.name != null) {
                avatarUrl = item.author.imageURL;
                if (showAttributionName) {
                    name.setText(item.author.name);
                }
            } else {
                name.setText("");
            }

            Resources resources = name.getResources();
            //only set clickable when has a valid section
            if (!hasPublisher || TextUtils.isEmpty(item.publisher.feed)) {
                name.setTextColor(resources.getColor(R.color.text_light_gray));
                // Clearing the tag and listener keeps a previously bound publisher from staying
                // clickable on this view.
                attributionContainer.setTag(null);
                attributionContainer.setOnClickListener(null);

                if (avatar != null) {
                    avatar.setVisibility(View.GONE);
                }
            } else {
                //add clickable to attribution
                name.setTextColor(resources.getColor(R.color.text_link_darker_blue));
                // The publisher is stored as the container's tag so onClick can read it back from
                // the clicked view.
                attributionContainer.setTag(item.publisher);
                attributionContainer.setOnClickListener(this);

                if (avatar != null) {
                    if (!TextUtils.isEmpty(avatarUrl)) {
                        avatar.setImageUrl(avatarUrl, VolleyManager.getInstance().smallImageLoader);
                        avatar.setVisibility(View.VISIBLE);
                    } else {
                        avatar.setVisibility(View.GONE);
                    }
                }
            }
        }

        if (updated != null) {
            if (item.dateCreated > 0) {
                // Age is measured against the device clock at bind time. An item created 90
                // minutes ago gives 5,400,000 ms, which shows as 1 hour.
                long diffInMillis = new Date().getTime() - item.dateCreated;
                CharSequence relativeTime = formatRelativeTime(diffInMillis);
                updated.setText(relativeTime);

                boolean showMiddot = getBooleanOption(itemGroupOptions, "show_middot");
                if (middot != null) {
                    if (showMiddot) {
                        middot.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE keeps the middot's space, so neighbouring
                        // attribution views keep their positions.
                        middot.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                updated.setText("");
                if (middot != null) {
                    middot.setVisibility(View.INVISIBLE);
                }
            }
        }

        if (topicLabel != null) {
            topicLabel.bind(item, showTopic);
        }

        ReadStateManager.ItemState state = ReadStateManager.getItemState(item);
        // Looks up the stored read state and applies it through the same path used when the state
        // changes later.
        onReadStateChanged(state);
    }

    @Override
    public void onReadStateChanged(ReadStateManager.ItemState state) {
        if (stateIndicator != null) {
            stateIndicator.setVisibility(View.VISIBLE);
            // Only READ shows an icon. Every other state leaves the indicator invisible but still
            // taking space.
            switch (state) {
                case READ:
                    stateIndicator.setImageResource(R.drawable.attribution_indicator_read);
                    break;
                default:
                    stateIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void setOffsets(int vertical, int horizontal) {
        if (image != null) {
            // Progress is (top + vertical + height) / (top + horizontal + height), clamped to
            // 0..1. With top 0, height 200, vertical 100 and horizontal 300, this gives 300/500 =
            // 0.6.
            float progress = JavaUtil.clamp((float) (image.getTop() + vertical + image.getHeight()) / (image.getTop() + horizontal + image.getHeight()), 0, 1);
            image.setParallaxProgress(progress);
        }
    }

    @Override
    public int getCenterYInWindow() {
        int centerY;
        int[] screenPosition = new int[2];
        if (image != null && image.isShown()) {
            image.getLocationInWindow(screenPosition);
            // Adds the full height to the window top, giving the image's bottom edge. A top of 120
            // and height of 300 give 420.
            centerY = screenPosition[1] + image.getHeight();
        } else if (title != null) {
            title.getLocationInWindow(screenPosition);
            centerY = screenPosition[1] + title.getHeight();
        } else {
            // Reached only when the layout has no title and the image is absent or not shown.
            centerY = super.getCenterYInWindow();
        }
        return centerY;
    }

    /**
     * Receive the relative time.
     *
     * @param differentialInMillis in milliseconds
     * @return Relative time in string
     */
    public static CharSequence formatRelativeTime(long differentialInMillis) {
        Resources resources = BoxerApplication.appContext().getResources();
        // Picks the largest threshold passed and truncates the count. Under 60,000 ms, including
        // negative ages, gives the just-now string; 150,000 ms gives 2 minutes; 7,200,000 ms gives
        // 2 hours; 1.5 days gives 1 day.
        return differentialInMillis < DateUtils.MINUTE_IN_MILLIS
                ? resources.getString(R.string.time_unit_just_now)
                : differentialInMillis < DateUtils.HOUR_IN_MILLIS
                ? String.format(resources.getString(R.string.time_unit_format), differentialInMillis / DateUtils.MINUTE_IN_MILLIS, resources.getString(R.string.time_unit_minute_shortest))
                : differentialInMillis < DateUtils.DAY_IN_MILLIS
                ? String.format(resources.getString(R.string.time_unit_format), differentialInMillis / DateUtils.HOUR_IN_MILLIS, resources.getString(R.string.time_unit_hour_shortest))
                : String.format(resources.getString(R.string.time_unit_format), differentialInMillis / DateUtils.DAY_IN_MILLIS, resources.getString(R.string.time_unit_day_shortest));
    }

    @Override
    public void onClick(View v) {
        String sectionName = null;
        String sectionId = null;
        // bind sets this tag to the publisher only for linkable attribution and clears it
        // otherwise, so a null tag means no navigation.
        Publisher publisher = (Publisher) v.getTag();
        if (publisher != null) {
            sectionName = publisher.name;
            sectionId = publisher.feed;
        }

        if (!TextUtils.isEmpty(sectionName) && !TextUtils.isEmpty(sectionId)) {
            // Requires the view's context to be an Activity, or the cast throws.
            Activity activity = (Activity) v.getContext();
            Intent i = new Intent(activity, PublisherActivity.class);
            i.putExtra("extra_publisher_feed", sectionId);
            i.putExtra("extra_publisher_name", sectionName);
            // The same nav_from value is passed to the new screen and recorded in the usage event
            // below.
            i.putExtra("extra_nav_from", "sectionLink");
            activity.startActivity(i);

            //use slide up transition
            activity.overridePendingTransition(R.anim.slide_up, R.anim.nothing);

            //log analytics
            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section);
            event.set(UsageEvent.CommonEventData.nav_from, "sectionLink");
            event.set(UsageEvent.CommonEventData.section_id, sectionId);
            event.submit();
        }
    }
}
