/*
 * Comment field that turns @mentions into token views. The tokenizer treats the text from the last
 * '@' before the cursor as the current query. Picked or added mentions become SearchResultItem
 * tokens, stored in the text as the split char followed by their searchTerm. getMentions and
 * getStrippedText replace those markers with display titles, and getMentions also records each
 * title's start offset and length. MentionTextWatcher fills the suggestion drop-down through
 * setSearchResults.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

import androidx.core.content.ContextCompat;

import com.tokenautocomplete.TokenCompleteTextView;

import ads.CrashReporter;

import app.util2.DisplayUtils;

import commentary.MentionSearcher;

import flipboard.core.R;
import flipboard.model.MentionLink;
import flipboard.model.SearchResultItem;
import flipboard.service.FlipboardManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FLMentionEditText extends TokenCompleteTextView<Object> {
    private SuggestionAdapter suggestionAdapter;

    static Pattern MENTION_PATTERN = Pattern.compile(".*(@[a-zA-Z0-9]+)$");

    public FLMentionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context, attrs);
    }

    /**
     * The adapter and attribute handling run only when attrs is non-null; setSearchResults needs
     * that adapter. The raw inputType string is read with Integer.decode, so a hex value like
     * "0x1" parses, and TYPE_CLASS_TEXT is always OR-ed in.
     */
    private void setupView(Context context, AttributeSet attrs) {
        DisplayUtils.configurePaint(getPaint());

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FLTextView);

            String fontWeight = ta.getString(R.styleable.FLTextView_fontweight);
            if (fontWeight == null) {
                String textStyleString = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                if (textStyleString != null && (textStyleString.equals("0x1") || textStyleString.equals("0x3"))) {
                    fontWeight = "bold";
                } else {
                    fontWeight = "normal";
                }
            }
            if (!isInEditMode()) {
                setTypeface(FlipboardManager.getInstance2().getFontByName(fontWeight));
            }

            String inputTypeString = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "inputType");
            int inputType = inputTypeString != null ? Integer.decode(inputTypeString) : 0;
            inputType = inputType | InputType.TYPE_CLASS_TEXT;
            setInputType(inputType);

            ta.recycle();

            suggestionAdapter = new SuggestionAdapter(getContext());
            setAdapter(suggestionAdapter);
        }

        // TokenCompleteTextView specific setup
        M(false);
        // The same character prefixes every token's searchTerm in the text; getMentions and
        // getStrippedText search for that prefix.
        setSplitChar('\u26a1');
        setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.PartialCompletion);
        setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
            @Override
            public int findTokenStart(CharSequence text, int cursor) {
                // we want the last word starting with a mention trigger char @mention
                int i = cursor - 1;
                // Walks back from the char before the cursor to the nearest '@'. For "hi @bo" with
                // cursor 6 it stops at index 3; with no '@' it returns 0.
                while (i > 0 && text.charAt(i) != '@') {
                    i--;
                }

                return i;
            }

            @Override
            public int findTokenEnd(CharSequence text, int cursor) {
                return cursor;
            }

            @Override
            public CharSequence terminateToken(CharSequence text) {
                // A space is appended after each completed token.
                return text + " ";
            }
        });
        setLongClickable(true);
    }

    @Override
    protected Object defaultObject(String completionText) {
        // Free text typed without a pick yields no token object.
        return null;
    }

    @Override
    protected View getViewForObject(Object object) {
        Context context = getContext();
        FLStaticTextView tv = new FLStaticTextView(context);
        tv.setTextColor(ContextCompat.getColor(context, R.color.brand_red));

        SearchResultItem item = (SearchResultItem) object;
        tv.setText("@" + item.title);
        return tv;
    }

    /**
     * item is stored as the user id; displayText is used as title, searchTerm and the token's
     * completion text.
     */
    public void addMention(String item, String displayText) {
        SearchResultItem t = new SearchResultItem();
        t.searchTerm = displayText;
        t.title = displayText;
        t.userid = item;
        addObject(t, displayText);
    }

    public void addSearchWatcher(Context context, String sectionIdentifier, MentionSearcher mentionSearcher) {
        addTextChangedListener(new MentionTextWatcher(this, sectionIdentifier, mentionSearcher, context));
    }

    public List<MentionLink> getMentions() {
        String text = getText().toString().trim();

        List<Object> rawMentions = getObjects();
        List<MentionLink> list = new ArrayList<>(rawMentions.size());
        for (Object searchResultObject : rawMentions) {
            int[] range = new int[2];
            SearchResultItem item = (SearchResultItem) searchResultObject;

            String searchTerm = "\u26a1" + item.searchTerm;
            range[0] = text.indexOf(searchTerm);
            text = text.replace(searchTerm, item.title);
            range[1] = item.title.length();

            if (range[0] >= 0 && range[1] <= text.length()) {
                list.add(new MentionLink(item.userid, range));
            } else {
                CrashReporter.reportNonFatal(new RuntimeException("Invalid text location for mention"), "Full text was '" + text + "'\nsearchResult title was '" + item.title + "'");
            }
        }

        return list;
    }

    public String getStrippedText() {
        String t = getText().toString();
        List<Object> tokenList = getObjects();
        for (Object o : tokenList) {
            SearchResultItem item = (SearchResultItem) o;
            // Same marker-to-title replacement as getMentions, on the untrimmed text and without
            // offsets.
            t = t.replace("\u26a1" + item.searchTerm, item.title);
        }
        return t;
    }

    public void setSearchResults(List<SearchResultItem> result) {
        suggestionAdapter.clear();
        // null means a search is in progress: the list gets a single loading placeholder item.
        if (result == null) {
            // Add loading view
            SearchResultItem loadingItem = new SearchResultItem();
            loadingItem.feedType = SearchResultItem.FEED_TYPE_LOADING;
            suggestionAdapter.add(loadingItem);
        } else {
            suggestionAdapter.addAll(result);
        }
        showDropDown();
    }

    @Override
    public void invalidate() {
        try {
            super.invalidate();
        } catch (IndexOutOfBoundsException ignored) {
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back clears focus first; the event still goes on to super.
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }

}
