/*
 * Shows one page of drawer rows through its inner ItemAdapter, which is attached to the list once
 * inflation finishes. Callers add rows one at a time with adapter.addItem, and each call hides the
 * empty message and shows the list. showEmptyMessage puts the message back, and the page key is
 * stored for whoever loads more rows.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import flipboard.core.R;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemBase;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.model.TocSection;
import flipboard.service.Account;

/**
 * A page of the content drawer (layout content_drawer_menu): a toolbar over a list of drawer rows
 * (headers, accounts, services, folders and sections), or a message when there are none.
 */
public class ContentDrawerView extends LinearLayout {
    /**
     * An inner class, because addItem switches the enclosing view's list and message as well as
     * its own rows.
     */
    public final ItemAdapter adapter = new ItemAdapter();
    private ListView listView;
    private TextView emptyMessage;
    private String pageKey;

    public ContentDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The child views exist only after inflation, so they are looked up here rather than in
        // the constructor; until then showEmptyMessage and addItem would find null fields.
        super.onFinishInflate();
        listView = findViewById(R.id.menu_list_common);
        emptyMessage = findViewById(R.id.content_drawer_empty_message);
        listView.setAdapter(adapter);
    }

    /** Shows the message instead of the list; while [loading], the list stays under it. */
    public void showEmptyMessage(int messageId, boolean loading) {
        emptyMessage.setText(messageId);
        emptyMessage.setVisibility(VISIBLE);
        // For example, loading true leaves both the message and the list visible, and false hides
        // the list.
        listView.setVisibility(loading ? VISIBLE : GONE);
    }

    /** The key of the page after the rows shown; null when they are the last. */
    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    public String getPageKey() {
        return pageKey;
    }

    /** The rows of the page, each drawn as a header or as a row with a title and a subtitle. */
    public class ItemAdapter extends BaseAdapter {
        private final List<ContentDrawerListItem> items = new ArrayList<>();

        public void addItem(ContentDrawerListItem item) {
            // Any added row, a header included, ends the empty state.
            items.add(item);
            emptyMessage.setVisibility(GONE);
            listView.setVisibility(VISIBLE);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ContentDrawerListItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id; the shown code only appends rows, so earlier
            // positions keep their rows.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is a header and type 1 any other row, so ListView passes a recycled header
            // view only to a header position.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getItemType() == ContentDrawerListItem.TYPE_HEADER ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers are type 0, so they cannot be tapped or selected.
            return getItemViewType(position) != 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContentDrawerListItem item = items.get(position);
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (item instanceof ContentDrawerListItemHeader) {
                // A non-null convertView comes from a row of the same view type, so it already has
                // the header layout.
                View view = convertView != null ? convertView : inflater.inflate(R.layout.content_drawer_row_header, parent, false);
                ((TextView) view.findViewById(R.id.title)).setText(((ContentDrawerListItemHeader) item).title);
                return view;
            }
            View view = convertView != null ? convertView : inflater.inflate(R.layout.content_drawer_row_default, parent, false);
            // The follow button and icon are hidden on every bind, so recycled rows get the same
            // look.
            view.findViewById(R.id.follow_button).setVisibility(GONE);
            view.findViewById(R.id.listview_icon).setVisibility(GONE);
            String title = null;
            String subtitle = null;
            // Account and TocSection are checked before ContentDrawerListItemBase; a row of none
            // of these types shows null for both texts.
            if (item instanceof Account) {
                title = ((Account) item).getName();
                subtitle = ((Account) item).getUsername();
            } else if (item instanceof TocSection) {
                title = ((TocSection) item).getTitle();
                subtitle = ((TocSection) item).getDescription();
            } else if (item instanceof ContentDrawerListItemBase) {
                title = ((ContentDrawerListItemBase) item).title;
                subtitle = ((ContentDrawerListItemBase) item).description;
            }
            ((TextView) view.findViewById(R.id.toptext)).setText(title);
            TextView bottom = view.findViewById(R.id.bottomtext);
            bottom.setText(subtitle);
            // A null or empty subtitle removes the bottom line, so an account with no username
            // shows only its name.
            bottom.setVisibility(subtitle == null || subtitle.isEmpty() ? GONE : VISIBLE);
            return view;
        }
    }
}
