/*
 * Text watcher that runs a mention search for the word at the cursor, only when the source name is
 * "flipboard". When the text before the cursor ends in an @word, it shows a loading row if no
 * popup is open. It then merges the server profile search with the optional local searcher,
 * removes duplicates by user id and stamps each result with the query. SearchResultObserver
 * delivers the list and checks it against lastQuery to drop results for older input.
 */
package flipboard.gui;

import android.content.Context;
import android.text.Editable;

import commentary.MentionSearcher;

import flipboard.model.SearchResultItem;
import flipboard.service.FlipboardManager;

import io.reactivex.rxjava3.core.Observable;

import java.util.regex.Matcher;

import scheduling.UiSchedulers;

class MentionTextWatcher extends SimpleTextWatcher {
    final String sourceName;
    final FLMentionEditText editText;
    final MentionSearcher mentionSearcher;
    final Context context;
    /**
     * Latest text up to the cursor; SearchResultObserver compares its own query to it and ignores
     * results for anything older.
     */
    CharSequence lastQuery;

    MentionTextWatcher(FLMentionEditText editText, String sourceName, MentionSearcher mentionSearcher, Context context) {
        this.editText = editText;
        this.sourceName = sourceName;
        this.mentionSearcher = mentionSearcher;
        this.context = context;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (sourceName == null || !sourceName.equals("flipboard")) {
            return;
        }

        // Only the text up to the cursor is matched, so the mention being typed is found even with
        // text after it.
        CharSequence subSequence = editText.getText().subSequence(0, editText.getSelectionEnd());
        lastQuery = subSequence;
        Matcher matcher = FLMentionEditText.MENTION_PATTERN.matcher(subSequence);
        if (matcher.matches()) {
            if (!editText.isPopupShowing()) {
                editText.setSearchResults(null);
            }

            // Includes the '@', so each result's searchTerm and the stored token marker start with
            // it.
            String mentionText = matcher.group(1);

            Observable<SearchResultItem> searchResultOnlineObservable = FlipboardManager.getInstance2().getApiClient().searchSection(mentionText, "profile")
            .flatMap(new ResultFlattener(this));

            // distinct keeps the first item for each user id, so a server result wins over a local
            // one with the same id. A null mentionSearcher adds nothing.
            searchResultOnlineObservable.mergeWith(mentionSearcher == null ? Observable.<SearchResultItem>empty() : mentionSearcher.search(context, mentionText))
            .distinct(new UserIdExtractor())
            .doOnNext(new SearchTermSetter(mentionText))
            .toList()
            .k(UiSchedulers.mainThread())
            .a(new SearchResultObserver(this, subSequence));
        }
    }
}
