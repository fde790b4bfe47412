/*
 * Adapter that turns a list of topic ids into coloured strips with a vertical label and tracks
 * which topic is selected. getView paints the selected strip with the full topic colour and the
 * others with that colour at alpha 192; when there are more topics than the
 * cocktail_max_expanded_topics resource allows, only the selected strip gets a minimum height and
 * a visible label. Selection runs through drag and drop: pressing a strip starts a drag, entering
 * another strip previews it as selected, and a drop asks the OnCocktailTopicClickListener to act.
 * selectTopic and the drag listener share selectedView and dragTargetView to know which strips to
 * expand or collapse.
 */
package flipboard.boxer.gui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import flipboard.boxer.app.R;
import flipboard.boxer.settings.TopicManager;

import java.util.List;

public class CocktailAdapter extends BaseAdapter {
    private final Context context;
    private List<String> topics;

    OnCocktailTopicClickListener topicClickListener;

    /**
     * Starts as "briefing"; selectTopic and the drag listener call equals on it, so it must not be
     * null.
     */
    String selectedTopic;
    /**
     * Set by getView when it renders the selected topic and by selectTopic; the drag code
     * collapses and restores it.
     */
    View selectedView;
    /**
     * The strip currently previewed under a drag, or null when none is; selectTopic checks it to
     * tell a drop from a plain selection.
     */
    View dragTargetView;

    public CocktailAdapter(Context context, List<String> topics) {
        this.context = context;
        this.topics = topics;
        this.selectedTopic = "briefing";
    }

    public void setTopics(List<String> topics) {
        this.topics = topics;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(final int position) {
        return topics.get(position);
    }

    /**
     * Returns -1 when the topic is not in the list, as List.indexOf does.
     */
    public int indexOfTopic(String topic) {
        return topics.indexOf(topic);
    }

    public String getSelectedTopic() {
        return selectedTopic;
    }

    @Override
    public long getItemId(final int id) {
        // The position is the id, so ids are not stable across setTopics.
        return id;
    }

    @Override
    public int getCount() {
        return topics.size();
    }

    public void setTopicClickListener(OnCocktailTopicClickListener topicClickListener) {
        this.topicClickListener = topicClickListener;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parentView) {
        View result = convertView;
        ViewHolder holder;

        if (result == null) {
            result = LayoutInflater.from(context).inflate(R.layout.cocktail_item, parentView, false);
            holder = new ViewHolder(result);
            result.setTag(holder);
        } else {
            holder = (ViewHolder) result.getTag();
        }

        final VerticalLabelView label = holder.label;
        final String topic = (String) getItem(position);
        holder.topic = topic;

        // Selected strips get the full colour, others the same RGB at alpha 192 of 255, e.g.
        // 0xFF2196F3 becomes 0xC02196F3. holder.color keeps the colour actually painted, because
        // animateBackgroundColor starts from it.
        boolean isSelected = topic.equals(selectedTopic);
        boolean mode = isCocktailExpandable();
        final int color = TopicManager.getTopicColor(context, topic);
        if (isSelected) {
            result.setBackgroundColor(color);
            label.setColor(context.getResources().getColor(R.color.text_white));
            holder.color = color;
        } else {
            final int argb = Color.argb(192, Color.red(color), Color.green(color), Color.blue(color));
            result.setBackgroundColor(argb);
            label.setColor(context.getResources().getColor(R.color.text_white_translucent));
            holder.color = argb;
        }

        label.setText(TopicManager.getTopicTitle(context, topic).toUpperCase());

        // Hidden labels also get alpha 0 so expandTopic can fade them in from nothing.
        if (mode && !isSelected) {
            label.setVisibility(View.GONE);
            label.setAlpha(0f);
        } else {
            label.setVisibility(View.VISIBLE);
            label.setAlpha(1f);
        }

        // Every strip gets weight 1 and height 0, so in a vertical LinearLayout they share the
        // height equally; in expandable mode the selected strip gets the minimum height on top of
        // its share.
        LinearLayout.LayoutParams lp;
        if (result.getLayoutParams() != null) {
            lp = new LinearLayout.LayoutParams(result.getLayoutParams());
        } else {
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        }

        if (mode && isSelected) {
            lp.height = context.getResources().getDimensionPixelSize(R.dimen.cocktail_current_topic_height_min);
        } else {
            lp.height = 0;
        }
        lp.weight = 1.0f;
        result.setLayoutParams(lp);

        // A fresh listener per bind carries this strip's current topic and position, so a recycled
        // view never acts for the topic it showed before.
        final CocktailItemListener itemListener = new CocktailItemListener(CocktailAdapter.this, topic, position);
        result.setOnDragListener(itemListener);
        result.setOnTouchListener(itemListener);

        if (isSelected) {
            selectedView = result;
        }

        return result;
    }

    /**
     * Does nothing when topicId is already selected. Otherwise the old selected strip fades to the
     * translucent colour, shrinking in expandable mode; with no drag the new strip is expanded
     * fully, but after a drag the preview has already expanded it apart from its background, so
     * only the background is animated to the full colour.
     */
    public void selectTopic(final AdapterLinearLayout adapterView, final View view, int position, String topicId) {
        if (!selectedTopic.equals(topicId)) {
            if (selectedView != null) {
                collapseTopic(selectedView, 300, false);
            }

            if (dragTargetView == null) {
                expandTopic(view, 300, true);
            } else {
                animateBackgroundColor(view, TopicManager.getTopicColor(context, topicId), 300);
            }
            selectedTopic = topicId;
            selectedView = view;
        }
    }

    /**
     * Label goes to white and, in expandable mode, height to the minimum and label alpha to 1; the
     * background is animated to the full topic colour only when animateBackground is true, and the
     * drag preview passes false.
     */
    void expandTopic(View view, long duration, boolean animateBackground) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        VerticalLabelView label = viewHolder.label;

        if (animateBackground) {
            animateBackgroundColor(view, TopicManager.getTopicColor(context, viewHolder.topic), duration);
        }
        animateLabelColor(label, context.getResources().getColor(R.color.text_white), duration);

        label.setVisibility(View.VISIBLE);
        if (isCocktailExpandable()) {
            animateHeight(view, context.getResources().getDimensionPixelSize(R.dimen.cocktail_current_topic_height_min), duration);
            label.animate()
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(duration)
                    .alpha(1.0f);
        }
    }

    /**
     * Here the flag works the other way from expandTopic: the background fades to the alpha-192
     * colour only when animateBackground is false. The drag preview passes true, so the selected
     * strip keeps its full colour, and outside expandable mode also its white label, while another
     * strip is previewed.
     */
    void collapseTopic(View view, long duration, boolean animateBackground) {
        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        final VerticalLabelView label = viewHolder.label;

        if (!animateBackground) {
            int topicColor = TopicManager.getTopicColor(context, viewHolder.topic);
            topicColor = Color.argb(192, Color.red(topicColor), Color.green(topicColor), Color.blue(topicColor));
            animateBackgroundColor(view, topicColor, duration);
        }
        // The label stays visible while its alpha fades, so the fade can be seen; it ends at alpha
        // 0 rather than GONE.
        label.setVisibility(View.VISIBLE);
        if (isCocktailExpandable()) {
            animateHeight(view, 0, duration);
            label.animate()
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(duration)
                    .alpha(0f);
        } else if (!animateBackground) {
            animateLabelColor(label, context.getResources().getColor(R.color.text_white_translucent), duration);
        }
    }

    /**
     * Starts from the label's current colour, so a new animation continues from wherever the
     * colour is now.
     */
    private void animateLabelColor(final VerticalLabelView view, int toColor, long duration) {
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), view.getColor(), toColor);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                int color = (int) anim.getAnimatedValue();
                view.setColor(color);
            }
        });
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    /**
     * A View has no background-colour getter, so the start comes from holder.color, which every
     * frame updates to match what is painted.
     */
    private void animateBackgroundColor(final View view, int toColor, long duration) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), holder.color, toColor);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                int color = (int) anim.getAnimatedValue();
                view.setBackgroundColor(color);
                holder.color = color;
            }
        });
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    /**
     * Starts from the current layout height and writes each frame into the same params, requesting
     * layout so the parent re-measures.
     */
    private void animateHeight(final View view, int toHeight, long duration) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(view.getLayoutParams().height, toHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                int value = (int) anim.getAnimatedValue();
                view.getLayoutParams().height = value;
                view.requestLayout();
            }
        });
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    /**
     * E.g. with a limit of 5, seven topics make the adapter expandable and five do not.
     */
    private boolean isCocktailExpandable() {
        return getCount() > context.getResources().getInteger(R.integer.cocktail_max_expanded_topics);
    }

    static class ViewHolder {
        VerticalLabelView label;
        String topic;
        int color;

        public ViewHolder(View view) {
            label = (VerticalLabelView) view.findViewById(R.id.textview);
        }
    }

    /**
     * One instance per bound strip; it turns a press into a drag and reacts to drag events over
     * its strip.
     */
    static class CocktailItemListener implements View.OnDragListener, View.OnTouchListener {
        private final String topic;
        final CocktailAdapter adapter;
        private final int position;

        public CocktailItemListener(CocktailAdapter adapter, String topic, int position) {
            this.adapter = adapter;
            this.topic = topic;
            this.position = position;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // A press starts the drag at once with the strip as local state, so choosing a
                // topic goes through drop handling rather than a click listener; the startDrag
                // result decides whether the touch is consumed.
                return v.startDrag(null, new View.DragShadowBuilder(), v, 0);
            }

            return false;
        }

        @Override
        public boolean onDrag(final View view, DragEvent event) {
            switch (event.getAction()) {
                // Accepting DRAG_STARTED is what makes Android deliver the later entered, exited,
                // drop and ended events to this strip.
                case DragEvent.ACTION_DRAG_STARTED:
                    return true;
                case DragEvent.ACTION_DRAG_ENTERED:
                    // Entering a new strip first restores the previous preview, then, unless this
                    // is the selected topic, shows this strip as selected and collapses the real
                    // selection without changing its background.
                    if (adapter.dragTargetView != view) {
                        resetDragTarget();

                        adapter.dragTargetView = view;

                        if (!adapter.selectedTopic.equals(topic)) {
                            adapter.expandTopic(view, 75, false);
                            if (adapter.selectedView != null) {
                                adapter.collapseTopic(adapter.selectedView, 75, true);
                            }
                        }
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                case DragEvent.ACTION_DRAG_EXITED:
                    // DRAG_ENDED reaches every strip that accepted the drag, so each calls
                    // resetDragTarget; after the first, dragTargetView is null and the rest only
                    // clear it. getResult carries the drop outcome only for DRAG_ENDED; after an
                    // accepted drop the reset waits 500 ms, and if selectTopic has made the drop
                    // target the selected view by then, it only clears dragTargetView.
                    if (!event.getResult()) {
                        resetDragTarget();
                    } else {
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                resetDragTarget();
                            }
                        }, 500);
                    }
                    break;
                case DragEvent.ACTION_DROP:
                    // The drop is accepted only if a listener is set and its onTopicClick returns
                    // true; this return value is what getResult reports in DRAG_ENDED.
                    if (adapter.topicClickListener == null ||
                            !adapter.topicClickListener.onTopicClick(topic, view, position)) {
                        return false;
                    }
                    return true;
            }
            return false;
        }

        /**
         * When the drag target is not the selected strip, collapses it to translucent and
         * re-expands the selected strip with its full background; in every case it clears
         * dragTargetView.
         */
        void resetDragTarget() {
            if (adapter.dragTargetView != null && adapter.dragTargetView != adapter.selectedView) {
                adapter.collapseTopic(adapter.dragTargetView, 75, false);
                if (adapter.selectedView != null) {
                    adapter.expandTopic(adapter.selectedView, 75, true);
                }
            }
            adapter.dragTargetView = null;
        }
    }

    /**
     * Returning true accepts the drop, which marks the drag as successful.
     */
    public interface OnCocktailTopicClickListener {
        boolean onTopicClick(String topic, View view, int index);
    }
}
