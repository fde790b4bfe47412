/*
 * Lists a magazine section's owner and contributors under header rows, lets editors remove
 * contributors with an undo step, and offers search once the list is long. onCreate resolves the
 * section from the id argument and works out canEdit; onCreateView builds the adapter from that
 * section; the options menu then drops invite without edit rights and search below 10 rows. A
 * long-press on a non-owner row, for editors only, shows a confirm snackbar; confirming removes
 * the row locally, stores it in pendingRemoval and shows a second snackbar with undo. The server
 * call happens only in commitPendingRemoval, run when that snackbar is dismissed or the fragment
 * pauses, and a failure rebuilds the list from the section.
 */
package flipboard.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import app.boards.MagazineHelperKt;

import app.util2.StringFormatter;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import flipboard.core.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionLinkHandler;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardRequestService;
import flipboard.service.Section;
import flipboard.util.ImageManager;

import messages.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContributorsFragment extends LifecycleFragment {
    private FLToolbar toolbar;
    private ListView listView;

    /**
     * Resolved in onCreate from the "extra_section_id" argument; the adapter reads its rows from
     * it and removals are sent through it.
     */
    Section section;
    /**
     * Created in onCreateView; onCreateOptionsMenu reads its row count, so the menu depends on the
     * view having been built.
     */
    ContributorsAdapter adapter;
    /**
     * True when the current user may edit the section; gates the invite menu item and long-press
     * removal.
     */
    boolean canEdit;
    /**
     * Contributor already taken out of the list but not yet sent to the server; null when nothing
     * awaits sending.
     */
    Commentary pendingRemoval;

    /**
     * The section id travels in the arguments bundle so it survives fragment recreation; onCreate
     * reads it back under the same key.
     */
    public static ContributorsFragment newInstance(String sectionId) {
        ContributorsFragment instance = new ContributorsFragment();

        Bundle args = new Bundle();
        args.putString("extra_section_id", sectionId);
        instance.setArguments(args);

        return instance;
    }

    /**
     * The invite action runs only while attached to an activity, and then the click is handled;
     * any other call falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FlipboardActivity activity = getActivityOrNull();
        if (activity != null) {
            if (item.getItemId() == R.id.menu_invite_contributors) {
                MagazineHelperKt.shareSectionInvitation(activity, section, null, "magazine_contributors");
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu resource is inflated into the fragment's own toolbar, the view handed to the
        // activity in onActivityCreated, while the removals below act on the menu argument.
        toolbar.inflateMenu(R.menu.contributors);
        // Only editors keep the invite action.
        if (!canEdit) {
            menu.removeItem(R.id.menu_invite_contributors);
        }

        // The count includes the three fixed rows (owner header, owner, member header), so search
        // appears from 7 contributors on: 7 gives 10 rows and search, 6 gives 9 rows and none.
        if (adapter.getCount() < 10) {
            menu.removeItem(R.id.menu_search);
        } else {
            final MenuItem searchItem = menu.findItem(R.id.menu_search);
            final SearchView searchView = (SearchView) searchItem.getActionView();
            // Every keystroke refilters the adapter; submit returns false so SearchView's default
            // submit handling still runs.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    adapter.getFilter().filter(newText);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            });

            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus collapses the search and clears the query; clearing the text
                    // fires onQueryTextChange with an empty string, which the filter maps back to
                    // every row.
                    if (!hasFocus) {
                        searchItem.collapseActionView();
                        searchView.setQuery("", false);
                    }
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so toolbar is already bound when it is handed to the activity.
        super.onActivityCreated(savedInstanceState);
        FlipboardActivity activity = getActivityOrNull();
        if (activity != null) {
            activity.setToolbar(toolbar);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the fragment's onCreateOptionsMenu is not called at all.
        setHasOptionsMenu(true);
        // Requires the arguments bundle set up by newInstance.
        String sectionId = getArguments().getString("extra_section_id");
        section = FlipboardManager.getInstance2().getCurrentUser().getOrCreateSection(sectionId, null, null, "flipboard", null, false);
        // Computed once here; rights are not rechecked while the fragment lives.
        canEdit = section.isEditableBy(FlipboardManager.getInstance2().getCurrentUser());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.magazine_contributors, container, false);

        toolbar = (FLToolbar) rootView.findViewById(R.id.toolbar);
        listView = (ListView) rootView.findViewById(R.id.magazine_contributors_list);

        toolbar.setTitle(R.string.manage_people_title);

        adapter = new ContributorsAdapter();
        // The adapter is rebuilt from the section on every view creation.
        adapter.load(section);

        listView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Sends any removal still waiting on its snackbar so leaving the screen doesn't drop it;
        // the later dismissal callback then finds pendingRemoval null and does nothing.
        commitPendingRemoval();
    }

    /**
     * The owner row carries no section links (load never sets them), so its link comes from the
     * section's profile link, while other rows use their first section link; nothing opens with no
     * link or when getContext returns null.
     */
    void openContributorProfile(Commentary commentary) {
        if(commentary != null) {
            FeedSectionLink link = null;

            if(commentary.type.equals("owner")) {
                link = section.getMeta().getProfileSectionLink();
            } else if (commentary.sectionLinks != null && !commentary.sectionLinks.isEmpty()) {
                link = commentary.sectionLinks.get(0);
            }

            Context context = getContext();
            if (context != null && link != null) {
                SectionLinkHandler.fromSectionLink(link).openLink(context, "contributor_list", null, null);
            }
        }
    }

    void showRemoveConfirmation(final Commentary data) {
        // First of two snackbars: nothing changes until its Remove action runs confirmRemove, and
        // a timeout leaves the list as it was.
        Snackbar snackbar = Snackbar.make(listView, R.string.manage_people_remove_member, Snackbar.LENGTH_LONG)
                .setBackgroundTint(getResources().getColor(R.color.gray_dark))
                .setTextColor(getResources().getColor(R.color.white))
                .setAction(R.string.remove_button, view -> confirmRemove(data, view))
                .setActionTextColor(getResources().getColor(R.color.red));

        snackbar.show();
    }

    private void confirmRemove(Commentary data, View view) {
        // The row is removed locally at once and only recorded here, so the following snackbar can
        // still undo it before anything reaches the server.
        pendingRemoval = data;
        adapter.removeCommentary(data);
        adapter.notifyDataSetChanged();

        showRemovedSnackbar();
    }

    // The removal is only sent to the server once this snackbar is dismissed.
    void showRemovedSnackbar() {
            // LENGTH_INDEFINITE keeps undo available until the user acts or the bar is otherwise
            // dismissed; every dismissal, including the one after tapping undo, calls
            // commitPendingRemoval, which after undo finds nothing pending.
            Snackbar snackbar = Snackbar.make(listView, R.string.manage_people_removed_member_singular_format, Snackbar.LENGTH_INDEFINITE)
            .setBackgroundTint(getResources().getColor(R.color.gray_dark))
            .setTextColor(getResources().getColor(R.color.white))
            .setAction(R.string.undo_button, view -> undoRemove(view))
                    .setActionTextColor(getResources().getColor(R.color.blue))
            .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                @Override
                public void onDismissed(Snackbar sb, int event) {
                    commitPendingRemoval();
                }
            });
    snackbar.show();
    }

    private void undoRemove(View v) {
        // Clearing the pending entry first means the dismissal that follows this action sends
        // nothing.
        pendingRemoval = null;
        // Reloading from the section restores the row, since only the adapter's lists were
        // changed; any active search filter is dropped as well.
        adapter.load(section);
        adapter.notifyDataSetChanged();
    }

    // Sends the pending removal; on failure the list is rebuilt from the section.
    void commitPendingRemoval() {
        Commentary commentary = pendingRemoval;
        if (commentary != null) {
            // Cleared before the request so a second call, such as pause followed by dismissal,
            // cannot send the same removal twice.
            pendingRemoval = null;
            section.removeContributor(section.getMeta().getMagazineTarget(), commentary, new FlipboardRequestService.ResponseListener<Map<String, Object>>() {

                @Override
                public void onFailure(String message) {
                    // The error is shown only while the activity is still running; both UI steps
                    // are posted to the main thread.
                    FlipboardActivity activity = getActivityOrNull();
                    if (activity != null && activity.isRunning()) {
                        FlipboardManager.getInstance2().runOnMain(() -> {
                            AppLogger.showError(activity, R.string.please_try_again_later);
                        });
                    }
                    FlipboardManager.getInstance2().runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // Rebuilds the rows from the section, discarding the local removal
                            // that the server did not accept.
                            adapter.load(section);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                // Success needs no UI work: the row was already gone from both lists when the
                // removal was confirmed.
                @Override
                public void onSuccess(Map<String, Object> rsp) {

                }
            });
        }
    }

    /**
     * allItems holds every row produced by load; visibleItems is what the list shows, equal to
     * allItems until a query filters it.
     */
    class ContributorsAdapter extends BaseAdapter implements Filterable {
        final List<Commentary> visibleItems = new ArrayList<>();
        final List<Commentary> allItems = new ArrayList<>();

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Commentary getItem(int position) {
            return visibleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so the same row gets another id when filtering shifts it.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Header rows are synthetic Commentary objects with type "header"; they use view type
            // 1, their own layout, and are disabled in isEnabled.
            return "header".equals(getItem(position).type) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Commentary item = getItem(position);
            if (getItemViewType(position) == 0) {
                CommentaryViewHolder holder;
                // Because getViewTypeCount reports both kinds, a recycled convertView has the same
                // view type, so its tag holds the matching holder.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    convertView = inflater.inflate(R.layout.content_drawer_row_default, null);
                    holder = new CommentaryViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (CommentaryViewHolder) convertView.getTag();
                }
                holder.bind(item);
            } else {
                HeaderViewHolder holder;
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    convertView = inflater.inflate(R.layout.content_drawer_row_header, null);
                    holder = new HeaderViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (HeaderViewHolder) convertView.getTag();
                }
                holder.title.setText(item.authorDisplayName);
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return !"header".equals(getItem(position).type);
        }

        public void removeCommentary(Commentary data) {
            // Removing from both lists keeps the row gone whether or not a filter is active or
            // later cleared.
            visibleItems.remove(data);
            allItems.remove(data);
        }

        /**
         * Builds rows in a fixed order: owner header, owner, member header, then the contributors;
         * both lists are cleared first so repeated loads (undo, failed removal) don't duplicate
         * rows.
         */
        public void load(Section section) {
            List<Commentary> contributors = section.getContributors();
            visibleItems.clear();
            allItems.clear();

            Commentary ownerHeader = new Commentary();
            ownerHeader.type = "header";
            ownerHeader.authorDisplayName = FlipboardManager.getInstance2().getContext().getString(R.string.manage_people_magazine_owner);
            allItems.add(ownerHeader);

            Commentary owner = new Commentary();
            owner.type = "owner";
            owner.authorDisplayName = section.getAuthorName();
            FeedItem item = section.getRootItem();
            if(item != null) {
                owner.authorImage = item.getPrimaryItem().getAuthorImage();
                owner.authorUsername = item.getPrimaryItem().getAuthorUsername();
            }
            allItems.add(owner);

            Commentary memberHeader = new Commentary();
            memberHeader.type = "header";
            // A null contributor list counts as zero members.
            int size = (contributors != null ? contributors.size() : 0);

            // Only exactly 1 takes the singular string; any other count, 0 included, formats the
            // plural string, e.g. 3 contributors give the plural format filled with 3.
            if(size == 1) {
                memberHeader.authorDisplayName = FlipboardManager.getInstance2().getContext().getString(R.string.manage_people_magazine_member_singular_format);
            } else {
                memberHeader.authorDisplayName = StringFormatter.format(FlipboardManager.getInstance2().getContext().getString(R.string.manage_people_magazine_members_plural_format), size);
            }
            allItems.add(memberHeader);
            if (contributors != null) {
                allItems.addAll(contributors);
            }

            visibleItems.addAll(allItems);
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                private List<Commentary> filterItems(CharSequence charSequence) {
                    // An empty query hands back allItems itself, so every row, headers included,
                    // is shown again.
                    if (charSequence.length() == 0) {
                        return allItems;
                    }

                    List<Commentary> filteredList = new ArrayList<Commentary>();
                    for(Commentary item : allItems) {
                        // Case-insensitive substring match on display names across all rows, so
                        // header rows also stay when their text matches.
                        if(item.authorDisplayName.toLowerCase().contains(charSequence.toString().toLowerCase())) {
                            filteredList.add(item);
                        }
                    }

                    return filteredList;
                }

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    // Android runs performFiltering on the Filter's worker thread; it only reads
                    // allItems, and visibleItems changes only in publishResults on the UI thread.
                    List<Commentary> filteredList = filterItems(charSequence);
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filteredList;
                    filterResults.count = filteredList.size();
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    visibleItems.clear();
                    visibleItems.addAll((List<Commentary>) filterResults.values);
                    notifyDataSetChanged();
                }
            };
        }

        class HeaderViewHolder {
            FLTextView title;

            HeaderViewHolder(View view) {
                this.title = (FLTextView) view.findViewById(R.id.title);
            }
        }

        /**
         * One holder per row view, reused through bind; commentary tracks the row currently shown
         * so the click handlers act on it.
         */
        class CommentaryViewHolder implements View.OnClickListener, View.OnLongClickListener {
            private Commentary commentary;
            FLTextView topText;
            FLTextView bottomText;
            FLMediaView icon;
            FollowButton followButton;

            CommentaryViewHolder(View view) {
                this.topText = (FLTextView) view.findViewById(R.id.toptext);
                this.bottomText = (FLTextView) view.findViewById(R.id.bottomtext);
                this.icon = (FLMediaView) view.findViewById(R.id.listview_icon);
                this.followButton = (FollowButton) view.findViewById(R.id.follow_button);

                view.setBackgroundResource(R.drawable.rich_item_grey_selector);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);

                FlipboardManager flipMgr = FlipboardManager.getInstance2();
                // Forces the icon to the row icon size from resources regardless of the layout's
                // own size.
                int iconSize = flipMgr.getContext().getResources().getDimensionPixelSize(R.dimen.row_icon_size);

                ViewGroup.LayoutParams params = this.icon.getLayoutParams();
                params.width = iconSize;
                params.height = iconSize;
                this.icon.setVisibility(View.VISIBLE);
                this.followButton.setInverted(false);
                this.followButton.setFrom("magazine_contributors");

            }

            void bind(Commentary data) {
                this.commentary = data;
                this.topText.setText(data.authorDisplayName);
                this.bottomText.setText(data.authorUsername);

                // The view may be recycled from another row, so it is reset before the new image
                // request.
                this.icon.reset();
                ImageManager.createRequestBuilder(getContext())
                        .placeholderResource(R.drawable.avatar_default).withImage(data.authorImage)
                        .intoMediaView(this.icon);

                FlipboardManager flipMgr = FlipboardManager.getInstance2();
                // The follow button appears only for signed-in users on rows with a section link;
                // it targets the contributor's first link and is given this magazine's section id
                // as feed id.
                if(!flipMgr.getCurrentUser().isAnonymous() && data.sectionLinks != null && !data.sectionLinks.isEmpty()) {
                    this.followButton.setSection(flipMgr.getCurrentUser().getOrCreateSectionFromFeedLink(data.sectionLinks.get(0)));
                    this.followButton.setFeedId(section.getSectionId());
                    this.followButton.setVisibility(View.VISIBLE);
                } else {
                    this.followButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onClick(View v) {
                openContributorProfile(commentary);
            }

            @Override
            public boolean onLongClick(View v) {
                // Long-press removal is for editors only and never for the owner row; returning
                // false leaves the press unhandled.
                if(!canEdit) {
                    return false;
                }

                if("owner".equals(commentary.type)) {
                    return false;
                }

                showRemoveConfirmation(commentary);
                return true;
            }
        }
    }
}
