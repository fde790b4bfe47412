/*
 * Lays out a section header from up to four children: a toolbar and an optional topic bar pinned
 * to the top, and one header view with a divider line pinned to the bottom. Callers add a toolbar
 * with setToolbar and then one of the add methods, which builds a topic, group, franchise or
 * profile header, adds it as a child, shows the bottom line and records it in headerView. The
 * group and profile variants set stacked, which makes the top pair and bottom pair overlap in
 * height instead of being summed. The bottom line is looked up in onFinishInflate, so every add
 * method and showTopicBar depend on inflation having finished first.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import ads.IntentFactory;

import app.boards.BoardActions;
import app.community.GroupHeaderView;
import app.followers.FollowersView;
import app.util2.NumberUtil;
import app.util2.StringFormatter;

import com.flipboard.data.models.ValidSectionLink;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.MetricBar;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.board.ProfileHeaderView;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemRenderHints;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.Metric;
import flipboard.model.Note;
import flipboard.model.SidebarGroup;
import flipboard.service.AdRuntime;
import flipboard.service.Section;
import flipboard.space.TopicSpaceView;
import flipboard.util.ImageManager;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import topic.header.TopicHeaderView;

public class SectionHeaderView extends MarginViewGroup {

    /**
     * Both fields refer to the same inflated topic bar once showTopicBar has run; before that they
     * stay null.
     */
    private View topicBar;
    private View topicBarView;
    private View headerView;
    private View bottomLine;

    /**
     * When true, onMeasure takes the larger of the top and bottom groups as the height; when false
     * it adds all four children's heights.
     */
    private boolean stacked;

    public SectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private FLToolbar toolbar;

    /**
     * Unlike addSectionHeader and addProfileHeader this does not touch stacked, so the heights of
     * top and bottom children are summed unless an earlier call set it.
     */
    public void addSectionContent(Section topicSection, Section metaSection, String itemIdMagazineTarget, List<ValidSectionLink> items, TopicSpaceView.SavedState state, Function1<ValidSectionLink, Unit> onClickItem) {
        TopicHeaderView topicHeaderView = new TopicHeaderView(getContext());
        topicHeaderView.setItem(topicSection, metaSection, itemIdMagazineTarget, items, state, onClickItem);
        addView(topicHeaderView);
        bottomLine.setVisibility(View.VISIBLE);
        headerView = topicHeaderView;
    }

    public FLToolbar getToolbar() {
        return toolbar;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every add method calls setVisibility on this reference, so they must not run before
        // inflation finishes.
        bottomLine = findViewById(R.id.bottom_line);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // layout from the top; toolbar and topic bar share the top edge only in stacked mode
        int childTop = getPaddingTop();
        int childLeft = getPaddingLeft();
        int childRight = (r - l) - getPaddingRight();

        // In stacked mode the toolbar and topic bar share the same top edge; otherwise the topic
        // bar is placed below the toolbar.
        int toolbarHeight = layoutAtTop(toolbar, childTop, childLeft, childRight, Gravity.CENTER_HORIZONTAL);
        layoutAtTop(topicBar, stacked ? childTop : childTop + toolbarHeight, childLeft, childRight, Gravity.CENTER_HORIZONTAL);

        // layout from the bottom
        int childBottom = (b - t) - getPaddingBottom();

        // The divider is placed flush with the bottom padding edge and the returned value is
        // subtracted so the header view is laid out directly above it.
        childBottom -= layoutAtBottom(bottomLine, childBottom, childLeft, childRight, Gravity.CENTER_HORIZONTAL);
        layoutAtBottom(headerView, childBottom, childLeft, childRight, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // All four children are measured first because the height below is derived from their
        // measured heights and margins.
        measureChildWithZeroMargins(toolbar, widthMeasureSpec, heightMeasureSpec);
        measureChildWithZeroMargins(topicBar, widthMeasureSpec, heightMeasureSpec);
        measureChildWithZeroMargins(headerView, widthMeasureSpec, heightMeasureSpec);
        measureChildWithZeroMargins(bottomLine, widthMeasureSpec, heightMeasureSpec);

        int height;
        if (this.stacked) {
            int topHeight = Math.max(getHeightWithMargins(toolbar), getHeightWithMargins(topicBar));
            int bottomHeight = getHeightWithMargins(headerView) + getHeightWithMargins(bottomLine);
            height = Math.max(topHeight, bottomHeight);
        } else {
            height = getHeightWithMargins(toolbar) + getHeightWithMargins(topicBar) + getHeightWithMargins(headerView) + getHeightWithMargins(bottomLine);
        }

        // The width is taken straight from the spec size whatever its mode, and the height ignores
        // the height spec.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    public void setToolbar(FLToolbar toolbar) {
        // Removing the old toolbar first keeps at most one toolbar child, the one onMeasure and
        // onLayout use.
        if (this.toolbar != null) {
            removeView(this.toolbar);
        }
        this.toolbar = toolbar;
        addView(toolbar);
    }

    @Override
    protected MarginLayoutParams generateDefaultLayoutParams() {
        // Used when a child is added without its own params, as the topic, group and franchise
        // headers are here, so they fill the width and wrap their height.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void showTopicBar(CharSequence title, int color, View.OnClickListener onClickListener, View.OnClickListener onClickArticles) {
        bottomLine.setVisibility(View.VISIBLE);

        // The bar is inflated and added only on the first call; later calls reuse it and just
        // rebind text, colour and listeners.
        if (topicBarView == null) {
            topicBarView = LayoutInflater.from(getContext()).inflate(R.layout.section_header_bar_topic, this, false);
            topicBar = topicBarView;
            addView(topicBarView);
        }

        // The up button, title and more link all take the same colour so the bar reads as one
        // unit.
        TextView upButton = (TextView) topicBarView.findViewById(R.id.section_header_bar_topic_up_button);
        upButton.setOnClickListener(onClickListener);
        upButton.setTextColor(color);

        TextView titleTextView = (TextView) topicBarView.findViewById(R.id.section_header_bar_topic_title);
        titleTextView.setText(title);
        titleTextView.setTextColor(color);

        TextView moreTextView = (TextView) topicBarView.findViewById(R.id.section_header_bar_topic_more);
        moreTextView.setOnClickListener(onClickArticles);
        moreTextView.setTextColor(color);
    }

    public void addSectionHeader(Section currentSection) {
        GroupHeaderView groupHeaderView = new GroupHeaderView(getContext());
        groupHeaderView.bindSection(currentSection);
        addView(groupHeaderView);
        bottomLine.setVisibility(View.VISIBLE);
        this.headerView = groupHeaderView;
        // Switches layout to the overlapping stacked mode for the group header.
        this.stacked = true;
    }

    public void addFranchiseHeader(Section section, final FranchiseInfo franchiseInfo) {
        final Context context = getContext();
        View banner = LayoutInflater.from(context).inflate(R.layout.actionbar_franchise, this, false);
        ConstraintLayout constraintLayout = (ConstraintLayout) banner.findViewById(R.id.actionbar_franchise_constraint_root);
        final FLTextView promotedText = (FLTextView) constraintLayout.findViewById(R.id.actionbar_franchise_promoted_text);
        final FLTextView titleTextView = (FLTextView) constraintLayout.findViewById(R.id.actionbar_franchise_title);
        final FLTextView moreTextView = (FLTextView) constraintLayout.findViewById(R.id.actionbar_franchise_more_text);
        final FLChameleonImageView optOutView = (FLChameleonImageView) constraintLayout.findViewById(R.id.actionbar_franchise_opt_out);
        final FLChameleonImageView headerImageView = (FLChameleonImageView) constraintLayout.findViewById(R.id.actionbar_franchise_header_image);

        final String title = franchiseInfo.title;
        final String more = franchiseInfo.moreUrl;
        Note reason = franchiseInfo.item.getReason();

        final FeedItem item = franchiseInfo.item;
        titleTextView.setText(title);

        // Set up Opt-out Button
        final FeedSectionLink optOutSectionLink = item.getOptOutSectionLink();
        // The opt-out click casts the view's context to FlipboardActivity, so this header must
        // live in such an activity, and it does nothing when no section was passed.
        if (optOutSectionLink != null) {
            optOutView.setVisibility(View.VISIBLE);
            optOutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (section != null) {
                        BoardActions.hideFranchise((FlipboardActivity) getContext(), section, item, optOutSectionLink, title);
                    }
                }
            });
        } else {
            optOutView.setVisibility(View.GONE);
        }

        // Set up Header Image with an Optional Link

        String subTitle = null;
        FeedItemRenderHints renderHints = item.getGroupRenderHints();
        // Without render hints the header image keeps whatever visibility the inflated layout gave
        // it.
        if (renderHints != null) {
            Image headerImage = renderHints.headerImage;
            if (headerImage != null) {
                headerImageView.setVisibility(View.VISIBLE);

                if (item.getFlintAd() != null) {   // If it is an advertisement, load the image as an ad and make it open the advertiser's profile.
                    ImageManager.createRequestBuilder(context)
                            .load(headerImage)
                            .into(headerImageView);

                    if (item.getAuthorUsername() != null) {
                        headerImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The native ad is told about the logo click before the
                                // advertiser's profile section is opened.
                                if (item.dfpNativeCustomTemplateAd != null) {
                                    item.dfpNativeCustomTemplateAd.performClick("logo");
                                }
                                SectionLinkHandler.fromSectionInfo(Section.remoteIdForUsername(item.getAuthorUsername()),
                                        "profile", null, null, null).open(context, "advertisement");
                            }
                        });
                    }
                } else {     // Else load up image placeholder that is NOT clickable.
                    ImageManager.createRequestBuilder(context)
                            .load(headerImage)
                            .into(headerImageView);
                    // Clearing the listener keeps the non-ad image from reacting to taps.
                    headerImageView.setOnClickListener(null);
                }

                // Showing a header image hides both the more link and the opt-out button,
                // overriding the opt-out visibility chosen above, so this block must stay after
                // that one.
                moreTextView.setVisibility(View.GONE);
                optOutView.setVisibility(View.GONE);
            } else {
                headerImageView.setVisibility(View.GONE);
            }
        }


        // Handle advertisement render, only load up the promoted tag.
        // Else just handle the contextual title and subtitle as normal.
        if (item.getFlintAd() != null) {
            // Use the reason text; fall back to "Presented by" and the advertiser name.
            // The promoted line stays empty if neither is available.
            if (reason != null) {
                subTitle = reason.getText();
            } else if (item.advertiserName != null) {
                // Example: presentedBy null and advertiserName "Foo" give the presented_by string
                // resource, a space, then "Foo".
                subTitle = ((item.presentedBy != null) ? item.presentedBy : context.getResources().getString(R.string.presented_by)) + " " + item.advertiserName;
            }

            // Disable all caps to allow the promoted text to be formatted in its original way.
            promotedText.setAllCaps(false);
        } else { // If it is not an advertisement, use the subtitle from the render hints.
            if (renderHints != null) {
                subTitle = renderHints.subtitle;
            }
        }
        // Without a subtitle, hide the promoted line.
        if (NumberUtil.isEmptyString(subTitle)) {
            promotedText.setVisibility(View.GONE);
            // Constrain the end of the title to the start of the more button.
            ConstraintSet constraintSet = new ConstraintSet();
            // The constraints are cloned from the current layout, the title's end is tied to the
            // more link's start, and the set is applied back, so only that one constraint changes.
            constraintSet.clone(constraintLayout);
            constraintSet.connect(R.id.actionbar_franchise_title, ConstraintSet.END, R.id.actionbar_franchise_more_text, ConstraintSet.START);
            constraintSet.applyTo(constraintLayout);
            // With the promoted line gone the title may use two lines.
            titleTextView.setMaxLines(2);
        } else {
            promotedText.setVisibility(VISIBLE);
            promotedText.setText(subTitle);
        }

        // A header image set the more link to GONE earlier; the branch below adds a listener and
        // background but never makes it visible again.
        if (more == null) {
            moreTextView.setVisibility(View.GONE);
        } else {
            constraintLayout.setBackgroundResource(R.drawable.rich_item_white_selector);
            moreTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Open the franchise and track the ad click.
                    new SectionLinkHandler(more, null, title, null, null, item.getFlintAd(), section)
                            .open(context, "franchise_more");
                    // The click is tracked after the section is opened, using the item's tracking
                    // urls and its ad.
                    AdRuntime.trackClick(item.getClickTrackingUrls(), item.getFlintAd());
                }
            });
        }
        addView(banner);
        this.headerView = banner;
    }

    public void addProfileHeader(final Section section) {
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.section_header_profile, this, false);
        ProfileHeaderView profileHeader = (ProfileHeaderView) headerView.findViewById(R.id.section_header_profile_header);
        final MetricBar metricBar = (MetricBar) headerView.findViewById(R.id.section_header_profile_metric_bar);
        // Unknown metric types fall through without action; the Function1 must return a Unit
        // value, and null is returned here.
        metricBar.setOnMetricClickListener(new Function1<String, Unit>() {
            @Override
            public Unit invoke(String metricType) {
                String username = section.getOwnerUserId();
                switch (metricType) {
                case "magazineCount": {
                    IntentFactory.openMagazines(getContext(), section, "profile");
                    break;
                }
                case "packageCount": {
                    // The package and videos lists need the owner id to build their section id, so
                    // they do nothing without it, while favorites passes the id even when it is
                    // null.
                    if (username != null) {
                        // Example: owner id "123" gives the section id
                        // "flipboard/list%2Fpackage%2F123", the slashes in the path being
                        // URL-encoded.
                        SectionLinkHandler.fromSectionId("flipboard/list%2Fpackage%2F" + username)
                                .open(getContext(), "profile");
                    }
                    break;
                }
                case "videos": {
                    if (username != null) {
                        SectionLinkHandler.fromSectionId("flipboard/list%2Fvideos%2F" + username)
                                .open(getContext(), "profile");
                    }
                    break;
                }
                case "favorite": {
                    IntentFactory.openFavorites(getContext(), username, "profile");
                    break;
                }
                default:
                    break;
                }
                return null;
            }
        });
        // A placeholder metric fills the bar until the first sidebar group with metrics arrives
        // and removes it.
        metricBar.addMetric(new Metric("placeholder", "", 0, ""));
        // Runs on each emission: for every group that has metrics, the follower metric is sent to
        // the profile header as text and at most four other metrics go to the bar in their
        // original order.
        section.observeSidebarGroups().subscribe(new io.reactivex.rxjava3.functions.Consumer<List<SidebarGroup>>() {
            @Override
            public void accept(List<SidebarGroup> sidebarGroups) {
                if (sidebarGroups != null) {
                    for (SidebarGroup sideBarGroup : sidebarGroups) {
                        // Add metrics when we have them
                        if (sideBarGroup.metrics != null && !sideBarGroup.metrics.isEmpty()) {
                            metricBar.removeMetric("placeholder");
                            // Example: follower, magazineCount, articles, favorite, videos,
                            // packageCount → the follower text goes to the header, the next four
                            // are kept and packageCount is dropped.
                            int maxMetricsToAdd = 4; // max 4 metrics
                            List<Metric> metrics = new ArrayList<>(sideBarGroup.metrics.size());
                            for (Metric metric : sideBarGroup.metrics) {
                                if ("follower".equals(metric.getType())) {
                                    // set the followers metric separately
                                    String text = StringFormatter.format(getResources().getString(R.string.follower_header_view_placeholder_format), metric.getValue());
                                    profileHeader.setFollowersCount(text);
                                } else if (maxMetricsToAdd > 0) {
                                    metrics.add(metric);
                                    --maxMetricsToAdd;
                                }
                            }
                            // The predicate is true only for "articles", and the following call
                            // then selects that metric.
                            metricBar.setMetrics(metrics, new Function1<String, Boolean>() {
                                @Override
                                public Boolean invoke(String s) {
                                    return "articles".equals(s);
                                }
                            });
                            metricBar.setSelectedMetric("articles");
                        }
                    }
                }
            }
        });

        // A tap on the follower count opens a bottom sheet listing the section owner's followers.
        profileHeader.setOnFollowersClickListener(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                Context context = getContext();
                BottomSheetDialog dialog = new BottomSheetDialog(context);
                FollowersView view = new FollowersView(context, section.getOwnerUserId(), section.getOwnerName());
                dialog.setContentView(view.getRootView());
                dialog.show();
                return null;
            }
        });

        profileHeader.bindSection(section);

        addView(headerView);
        // Profile headers use the overlapping stacked height, like group headers.
        this.stacked = true;
        this.bottomLine.setVisibility(VISIBLE);
        this.headerView = headerView;
    }
}
