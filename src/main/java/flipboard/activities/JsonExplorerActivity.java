/*
 * Builds a debug browser over the current user's sections and feed items. Each drill-down click
 * starts a new copy of this activity carrying sectionId, feedItemId and displayType extras.
 * onCreate reads the extras, looks the section up on the current user, and switches on the display
 * type. TOP lists the views that can be opened, ALL_SECTIONS lists sections, and SECTION lists a
 * section's items, refreshing it first when it is empty. ITEM and ITEM_COMMENTARY serialize an
 * object through loadJson and show the text with search highlighting. The three list adapters
 * share one row layout and ViewHolder, and onDestroy removes the observer that SECTION registers.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import flipboard.core.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.Trace;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FeedRefresher;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageManager;

import app.util2.NumberUtil;
import com.flipboard.util.Observer;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets you drill down into the JSON of items and sections.
 */
public class JsonExplorerActivity extends FlipboardActivity {

    /**
     * Chooses what onCreate shows; it travels as a serializable intent extra, and a missing extra
     * is treated as TOP.
     */
    public enum DisplayType {
        ITEM,
        ITEM_COMMENTARY,
        SECTION,
        ALL_SECTIONS,
        TOP
    }

    /**
     * The item found by feedItemId inside section, or null when there is no section or
     * findItemById finds nothing.
     */
    FeedItem feedItem;
    Section section;
    String sectionId;
    String feedItemId;
    /**
     * Set by the ALL_SECTIONS case and by showFeedItems; onResume refreshes it only in
     * ALL_SECTIONS mode.
     */
    private ItemListAdapter adapter;
    private JsonExplorerActivity.DisplayType displayType;
    private ListView listView;
    TextView jsonView;
    ProgressBar progressBar;
    private FLToolbar toolbar;

    /**
     * Created only by the SECTION view when its section has no items yet; onDestroy detaches it.
     */
    private Observer<Section, Section.Key, Object> sectionListener;

    /**
     * Base for the three list adapters: holds the rows, uses the row position as the row id, and
     * leaves getView to subclasses.
     */
    private static abstract class ItemListAdapter<E> extends BaseAdapter {

        List<E> items;

        public ItemListAdapter(List<E> items) {
            // A null list becomes an empty one, so getCount returns 0 instead of throwing.
            this.items = items == null ? new ArrayList<>() : items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public E getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Keeps a row's three child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {
        FLMediaView mediaView;
        Trace titleView;
        Trace subtextView;
    }

    private class FeedItemAdapter extends ItemListAdapter<FeedItem> {
        public FeedItemAdapter(List<FeedItem> items) {
            super(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Only a brand-new row is inflated and given a holder; a recycled convertView already
            // carries its holder in its tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.debug_item_row, null);
                vh = new ViewHolder();
                vh.mediaView = (FLMediaView) convertView.findViewById(R.id.debug_item_row_image);
                vh.titleView = (Trace) convertView.findViewById(R.id.debug_item_row_title);
                vh.subtextView = (Trace) convertView.findViewById(R.id.debug_item_row_subtext);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            FeedItem item = items.get(position);
            ImageManager.createRequestBuilder(JsonExplorerActivity.this).withImage(item.getAvailableImage()).intoMediaView(vh.mediaView);
            vh.titleView.setText(item.getTitle());
            // getDateCreated is in seconds and DateUtils expects milliseconds: 2 becomes 2000.
            long date = item.getDateCreated() * 1000L;
            String dateString = DateUtils.formatDateTime(JsonExplorerActivity.this, date, 0);
            String timeString = DateUtils.formatDateTime(JsonExplorerActivity.this, date, DateUtils.FORMAT_SHOW_TIME);
            vh.subtextView.setText("created " + dateString + " at " + timeString);
            return convertView;
        }
    }

    private class SectionAdapter extends ItemListAdapter<Section> {
        public SectionAdapter(List<Section> items) {
            super(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.debug_item_row, null);
                vh = new ViewHolder();
                vh.mediaView = (FLMediaView) convertView.findViewById(R.id.debug_item_row_image);
                vh.titleView = (Trace) convertView.findViewById(R.id.debug_item_row_title);
                vh.subtextView = (Trace) convertView.findViewById(R.id.debug_item_row_subtext);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            Section section = items.get(position);
            // The lead item's image is preferred; a section without a lead item falls back to its
            // own image URL.
            FeedItem leadItem = section.getLeadItem();
            if (leadItem != null) {
                ImageManager.createRequestBuilder(JsonExplorerActivity.this).withImage(leadItem.getAvailableImage()).intoMediaView(vh.mediaView);
            } else {
                ImageManager.createRequestBuilder(JsonExplorerActivity.this).withUrl(section.getImageUrl()).intoMediaView(vh.mediaView);
            }
            vh.titleView.setText(section.getTitle());
            int itemCount = section.getItems().size();
            // An empty section gets a hint because tapping it opens the SECTION view, which starts
            // a refresh when it finds zero items.
            if (itemCount == 0) {
                vh.subtextView.setText("Select to fetch new items");
            } else {
                vh.subtextView.setText(itemCount + " items loaded");
            }
            return convertView;
        }
    }

    private class DisplayTypeAdapter extends ItemListAdapter<DisplayType> {
        public DisplayTypeAdapter(List<JsonExplorerActivity.DisplayType> items) {
            super(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.debug_item_row, null);
                vh = new ViewHolder();
                vh.mediaView = (FLMediaView) convertView.findViewById(R.id.debug_item_row_image);
                vh.titleView = (Trace) convertView.findViewById(R.id.debug_item_row_title);
                vh.subtextView = (Trace) convertView.findViewById(R.id.debug_item_row_subtext);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // Rows come from the list onCreate builds for TOP, so ITEM and ITEM_COMMENTARY appear
            // only when feedItem is non-null and SECTION only when section is.
            DisplayType displayType = getItem(position);
            switch (displayType) {
                case TOP:
                    // This should never happen.
                    break;
                case ITEM: {
                    // Unlike FeedItemAdapter, a null image skips the image request altogether.
                    Image image = feedItem.getAvailableImage();
                    if (image != null) {
                        ImageManager.createRequestBuilder(JsonExplorerActivity.this).withImage(image).intoMediaView(vh.mediaView);
                    }
                    vh.titleView.setText(feedItem.getTitle());
                    long date = feedItem.getDateCreated() * 1000L;
                    String dateString = DateUtils.formatDateTime(JsonExplorerActivity.this, date, 0);
                    String timeString = DateUtils.formatDateTime(JsonExplorerActivity.this, date, DateUtils.FORMAT_SHOW_TIME);
                    vh.subtextView.setText("created " + dateString + " at " + timeString);
                    break;
                }
                case ITEM_COMMENTARY: {
                    vh.titleView.setText(feedItem.getTitle());
                    vh.subtextView.setText("<Commentary>");
                    break;
                }
                // section is non-null here because onCreate adds SECTION only when it has one.
                case SECTION: {
                    FeedItem leadItem = section.getLeadItem();
                    if (leadItem != null) {
                        Image image = leadItem.getAvailableImage();
                        if (image != null) {
                            ImageManager.createRequestBuilder(JsonExplorerActivity.this).withImage(image).intoMediaView(vh.mediaView);
                        }
                    } else if (section.getImageUrl() != null) {
                        ImageManager.createRequestBuilder(JsonExplorerActivity.this).withUrl(section.getImageUrl()).intoMediaView(vh.mediaView);
                    }
                    vh.titleView.setText(section.getTitle());
                    vh.subtextView.setText(section.getItems().size() + " items loaded");
                    break;
                }
                case ALL_SECTIONS: {
                    vh.titleView.setText("All Sections");
                    // Counts the current user's sections at bind time, so the subtext follows the
                    // live list.
                    int sectionCount = FlipboardManager.getInstance2().getCurrentUser().sections.size();
                    vh.subtextView.setText(sectionCount + " Sections");
                    vh.mediaView.setImageResource(R.drawable.ic_logo);
                    break;
                }
            }
            return convertView;
        }
    }

    /**
     * Loads via intent extras, expects sectionId, and possibly feedItemId
     * Gives you a debug menu that lets you drill down
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops before any view lookup when the base class has already decided to finish.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.json_explorer_layout);
        final ListView lv = (ListView) findViewById(R.id.debug_listview);
        listView = lv;
        jsonView = (TextView) findViewById(R.id.json);
        progressBar = (ProgressBar) findViewById(R.id.loading);
        toolbar = (FLToolbar) findViewById(R.id.toolbar);
        SearchView searchView = findViewById(R.id.debug_json_search);

        setSupportActionBar(toolbar);
        toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Share sends jsonView's text as plain text; toString drops any highlight spans.
                if (item.getItemId() == R.id.debug_json_menu_share) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, jsonView.getText().toString());
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                    return true;
                }
                return false;
            }
        });

        // check for section id.
        Intent intent = getIntent();
        // Either extra may be absent; the lookup below then decides whether s is null.
        final String sectionId = intent.getStringExtra("sectionId");
        this.sectionId = sectionId;
        final String feedItemId = intent.getStringExtra("feedItemId");
        this.feedItemId = feedItemId;
        Section s = FlipboardManager.getInstance2().getCurrentUser().getSectionById(sectionId);
        this.section = s;
        // The ITEM and SECTION views need the section, so without one they close the activity;
        // the other views cope with a null s.
        if (s == null) {
            DisplayType requested = (DisplayType) intent.getSerializableExtra("displayType");
            if (requested == DisplayType.ITEM || requested == DisplayType.SECTION) {
                finish();
                return;
            }
        }
        // An item can only be searched for inside a section, so without one feedItem stays null
        // even when feedItemId is given.
        feedItem = s != null ? s.findItemById(feedItemId) : null;
        displayType = (DisplayType) intent.getSerializableExtra("displayType");
        if (displayType == null) {
            displayType = DisplayType.TOP;
        }
        switch (displayType) {
            case ITEM: {
                // If asked for a feed item, but we couldn't find the item in the current section, fall back
                // to dumping the section.
                if (feedItem == null) {
                    // The list is hidden and the spinner shown until loadJson posts the serialized
                    // text back on the main thread.
                    listView.setVisibility(View.GONE);
                    touchEnabled = false;
                    progressBar.setVisibility(View.VISIBLE);
                    // s is non-null here because the earlier check finishes the activity for ITEM
                    // without a section; this is the path the SECTION header button takes.
                    loadJson(s.getTocSection());
                    toolbar.setTitle(s.getTitle());
                } else if (feedItem.isGroup()) {
                    showFeedItems(feedItem.getItems(), feedItem.getTitle());
                } else {
                    listView.setVisibility(View.GONE);
                    touchEnabled = false;
                    progressBar.setVisibility(View.VISIBLE);
                    final FeedItem i = feedItem;
                    loadJson(i);
                    if (i.getTitle() == null || i.getTitle().length() == 0) {
                        toolbar.setTitle("~ No Title Found ~");
                    } else {
                        toolbar.setTitle(feedItem.getTitle());
                    }
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextChange(String s) {
                            //Highlight instances of search query in JSON
                            if (!TextUtils.isEmpty(s) && s.length() >= 3) {
                                jsonView.setText(highlightMatches(s, jsonView.getText().toString()));
                            }
                            return false;
                        }

                        @Override
                        public boolean onQueryTextSubmit(String s) {
                            return false;
                        }
                    });
                    setSupportActionBar(toolbar);
                }
                break;
            }
            case ITEM_COMMENTARY: {
                // Without a feed item nothing is loaded, no search listener is set and the list
                // has no adapter.
                if (feedItem != null) {
                    listView.setVisibility(View.GONE);
                    touchEnabled = false;
                    progressBar.setVisibility(View.VISIBLE);
                    final FeedItem i = feedItem;
                    // Serializes only the item's commentary object, not the whole item.
                    loadJson(i.getCommentary());
                    if (i.getTitle() == null || i.getTitle().length() == 0) {
                        toolbar.setTitle("~ No Title Found ~");
                    } else {
                        toolbar.setTitle(feedItem.getTitle());
                    }
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextChange(String s) {
                            //Highlight instances of search query in JSON
                            if (!TextUtils.isEmpty(s) && s.length() >= 3) {
                                jsonView.setText(highlightMatches(s, jsonView.getText().toString()));
                            }
                            return false;
                        }

                        @Override
                        public boolean onQueryTextSubmit(String s) {
                            return false;
                        }
                    });
                    setSupportActionBar(toolbar);
                }
                break;
            }
            case SECTION: {
                // If asked for a section and we have zero items, watch for updates.
                Button toSectionButton = new Button(this);
                toSectionButton.setText("Section JSON");
                toSectionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(createIntent(DisplayType.ITEM, sectionId, null));
                    }
                });
                // The header shifts item rows down by one, which is why showFeedItems' click
                // handler reads rows through parent.getItemAtPosition rather than indexing the
                // adapter.
                lv.addHeaderView(toSectionButton);

                // s is non-null here because SECTION without a section finished the activity
                // earlier.
                List<FeedItem> items = s.getItems();
                if (items.size() == 0) {
                    // We're going to get onChange calls and display the progressBar until we fetch some feed items
                    progressBar.setVisibility(View.VISIBLE);
                    sectionListener = new Observer<Section, Section.Key, Object>() {
                        @Override
                        public void notify(Section source, Section.Key updateType, Object value) {
                            // Only END_UPDATE matters. The list is rebuilt on the main thread from
                            // section.getItems() as they stand at that moment.
                            if (updateType == Section.Key.END_UPDATE) {
                                FlipboardManager.getInstance2().runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        showFeedItems(section.getItems(), section.getTitle());
                                    }
                                });
                            }
                        }
                    };
                    // The observer is attached before the refresh starts so that this refresh's
                    // END_UPDATE reaches it.
                    s.addObserver(sectionListener);
                    FeedRefresher.refresh(s, true, false);
                } else {
                    showFeedItems(items, s.getTitle());
                }
                break;
            }
            case ALL_SECTIONS: {
                toolbar.setTitle("JSON Explorer");

                // The adapter keeps this same list object, so onResume's notifyDataSetChanged
                // shows item counts loaded while a child screen was open.
                final List<Section> all = FlipboardManager.getInstance2().getCurrentUser().sections;
                adapter = new SectionAdapter(all);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent sectionIntent = new Intent(JsonExplorerActivity.this, JsonExplorerActivity.class);
                        // Each tap opens the SECTION view for the tapped section, with no
                        // feedItemId.
                        sectionIntent.putExtra("sectionId", ((Section) parent.getItemAtPosition(position)).getSectionId());
                        sectionIntent.putExtra("displayType", DisplayType.SECTION);
                        startActivity(sectionIntent);
                    }
                });
                break;
            }
            default:
                // With neither a section nor an item there is nothing to choose from, so
                // ALL_SECTIONS opens directly. This TOP screen is not finished and stays
                // underneath with an empty list.
                if (feedItem == null && s == null) {
                    startActivity(createIntent(DisplayType.ALL_SECTIONS, null, null));
                } else {
                    toolbar.setTitle("JSON Explorer");

                    // Built in the order ITEM, ITEM_COMMENTARY, SECTION, ALL_SECTIONS. For
                    // example, a sectionId alone gives the two rows SECTION and ALL_SECTIONS.
                    List<DisplayType> displayTypes = new ArrayList<>();
                    if (feedItem != null) {
                        displayTypes.add(DisplayType.ITEM);
                        // Commentary is offered only when it has commentary or profileMetrics set.
                        if (feedItem.getCommentary().commentary != null || feedItem.getCommentary().profileMetrics != null) {
                            displayTypes.add(DisplayType.ITEM_COMMENTARY);
                        }
                    }
                    if (s != null) {
                        displayTypes.add(DisplayType.SECTION);
                    }
                    displayTypes.add(DisplayType.ALL_SECTIONS);

                    final DisplayTypeAdapter dta = new DisplayTypeAdapter(displayTypes);
                    listView.setAdapter(dta);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            DisplayType displayType = dta.getItem(position);
                            // The new screen gets this screen's ids, so it looks up the same
                            // section and item and shows the chosen view of them.
                            startActivity(createIntent(displayType, sectionId, feedItemId));
                        }
                    });
                }
                break;
        }
    }

    /**
     * Returns bigString with a yellow background span over each case- and accent-insensitive match
     * of substring, or the unchanged string when nothing matches. Offsets found in the stripped
     * copy are applied to the original text and clamped to its length, so setSpan never gets an
     * index past the end. Example: "cafe" in "Café" matches the copy "cafe" at 0, giving a span
     * over 0..4 of "Café".
     */
    public static CharSequence highlightMatches(String substring, String bigString) {
        // Match case-insensitively against a copy of the text without diacritics
        String unaccentedString = Normalizer.normalize(bigString, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
        substring = substring.toLowerCase();
        int listStart = unaccentedString.indexOf(substring);
        if (listStart >= 0) {
            Spannable jsonSpannable = new SpannableString(bigString);
            while (listStart >= 0) {
                BackgroundColorSpan highlightSpan;
                int start = Math.min(listStart, bigString.length());
                int end = Math.min(listStart + substring.length(), bigString.length());
                highlightSpan = new BackgroundColorSpan(Color.YELLOW);
                jsonSpannable.setSpan(highlightSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes at the end of the previous match, so matches never overlap:
                // "aa" in "aaa" marks only 0..2.
                listStart = unaccentedString.indexOf(substring, end);
            }
            return jsonSpannable;
        }
        return bigString;
    }

    /**
     * Replaces whatever the list showed with one row per feed item and sets the toolbar title. A
     * tap opens an ITEM screen for that item within the current sectionId.
     */
    void showFeedItems(List<FeedItem> items, String title) {
        toolbar.setTitle(title);
        final FeedItemAdapter adapter = new FeedItemAdapter(items);
        this.adapter = adapter;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(JsonExplorerActivity.this, JsonExplorerActivity.class);
                intent.putExtra("sectionId", sectionId);
                intent.putExtra("feedItemId", ((FeedItem) parent.getItemAtPosition(position)).getId());
                intent.putExtra("displayType", DisplayType.ITEM);
                startActivity(intent);
            }
        });
    }

    /**
     * Converts object to JSON text in the Runnable that subscribeRunnable runs, then posts the
     * result to the main thread before touching views. A null result shows "Could not load JSON",
     * and the spinner is hidden in both cases.
     */
    private void loadJson(final Object object) {
        FlipboardManager.getInstance2().subscribeRunnable(new Runnable() {

            @Override
            public void run() {
                final String json = NumberUtil.toJsonString(object);
                FlipboardManager.getInstance2().runOnMain(new Runnable() {

                    @Override
                    public void run() {
                        jsonView.setText((json == null) ? "Could not load JSON" : json);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    public String getScreenName() {
        return "json_explorer";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.debug_json_options, menu);
        return true;
    }

    /**
     * Packs the three extras that onCreate reads. A null id is stored as a null extra and reads
     * back as null, which the lookups in onCreate then handle.
     */
    public Intent createIntent(DisplayType displayType, String sectionId, String feedItemId) {
        Intent result = new Intent(JsonExplorerActivity.this, JsonExplorerActivity.class);
        result.putExtra("sectionId", sectionId);
        result.putExtra("feedItemId", feedItemId);
        result.putExtra("displayType", displayType);
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching stops a later END_UPDATE from rebuilding the list of this destroyed screen.
        if (sectionListener != null && section != null) {
            section.removeObserver(sectionListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only ALL_SECTIONS redraws on return, so its rows pick up item counts loaded by child
        // screens.
        if (displayType == DisplayType.ALL_SECTIONS && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void applyOrientation() {
        // Uses SCREEN_ORIENTATION_USER for this screen, so it follows the user's rotation setting.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
}
