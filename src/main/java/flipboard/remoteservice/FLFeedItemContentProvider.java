/*
 * A read-only content provider that answers a query by fetching a section's feed and returning a
 * cursor of text or audio rows. query checks four selection arguments (section id, language,
 * country, content type), builds a Locale and a source URL from them, parses the items there and
 * keeps those that match the type and carry text or an audio URL. Bad arguments yield an empty
 * cursor rather than an error. Writes change nothing, and getType maps the registered URI patterns
 * to list and item types.
 */
package flipboard.remoteservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import flipboard.io.FeedItemParser;
import flipboard.model.FeedItem;
import com.flipboard.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * Exposes the feed items of a section as text or audio rows. The section id, language, country
 * and content type are passed as selection arguments.
 */
public final class FLFeedItemContentProvider extends ContentProvider {
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Code 1 is the item list and is matched for both authorities. Code 2, a single item by
        // numeric id, is registered only for the non-debug authority, so getType throws for that
        // form under the debug authority.
        URI_MATCHER.addURI("flipboard.remoteservice.feeds", "feeditems", 1);
        URI_MATCHER.addURI("flipboard.remoteservice.feeds.debug", "feeditems", 1);
        URI_MATCHER.addURI("flipboard.remoteservice.feeds", "feeditems/#", 2);
    }

    @Override public boolean onCreate() {
        Log.init(getContext());
        return true;
    }

    @Override public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder
    ) {

        // Column order must match the order of values that addItemRow builds.
        String[] COLUMN_NAMES = new String[]{
                BaseColumns._ID,
                "title",
                "text",
                "author",
                "type",
                "sourceurl",
                "pagekey",
                "time",
        };

        MatrixCursor matrixCursor = new MatrixCursor(COLUMN_NAMES);

        // All four arguments are required and non-null. Otherwise the cursor comes back with these
        // columns and no rows, instead of throwing.
        if (selectionArgs == null || selectionArgs.length != 4 || selectionArgs[0] == null || selectionArgs[1] == null || selectionArgs[2] == null || selectionArgs[3] == null) {
            Log.getLog("Content provider").warning("Invalid selection parameters - selection parameters are required");
            return matrixCursor;
        }

        String sectionId = selectionArgs[0];
        String language = selectionArgs[1];
        String location = selectionArgs[2];

        ContentType contentType;
        try {
            // valueOf is case-sensitive and takes only TEXT or AUDIO exactly, so a value such as
            // text gives an empty cursor.
            contentType = ContentType.valueOf(selectionArgs[3]);
        } catch (IllegalArgumentException ex) {
            Log.main.error(ex);
            return matrixCursor;
        }

        Locale locale;
        try {
            locale = new Locale(language, location);
        } catch (Exception ex) {
            Log.main.error(ex);
            return matrixCursor;
        }

        // A null URL leaves the cursor empty.
        String sourceUrl = ContentUrls.buildUrl(sectionId, locale, contentType);

        if (sourceUrl != null) {
            List<FeedItem> items = FeedItemParser.parse(sourceUrl);

            for (FeedItem item : items) {

                // Filter out items that don't match the requested type
                if (contentType == ContentType.TEXT && item.isPost()) {
                    // A post is kept when it has non-empty full text or, failing that, a non-empty
                    // stripped excerpt.
                    if (item.getFullText() != null && item.getFullText().length() > 0 || (item.getStrippedExcerptText() != null && item.getStrippedExcerptText().length() > 0)) {
                        addItemRow(matrixCursor, item, contentType);
                    } else {
                        Log.getLog("Content provider").warning("Text item without text, skipping");
                    }
                } else if (contentType == ContentType.AUDIO && item.isAudio()) {

                    // The item itself is audio so use that
                    if (item.getAudioURL() != null) {
                        addItemRow(matrixCursor, item, contentType);

                        // The audio is held by the first inline item
                    } else if (item.getInlineItems() != null && item.getInlineItems().size() > 0 && item.getInlineItems().get(0).getAudioURL() != null) {
                        // The row then takes its id, title and other columns from the inline item,
                        // not from the outer one.
                        item = item.getInlineItems().get(0);
                        addItemRow(matrixCursor, item, contentType);
                    } else {
                        Log.getLog("Content provider").warning("Audio item without a URL, skipping");
                    }
                }
            }
        }

        return matrixCursor;
    }

    private static void addItemRow(MatrixCursor cursor, FeedItem item, ContentType contentType) {
        // Full text wins whenever it is non-null, and the excerpt is used only otherwise.
        String text = item.getFullText() != null ? item.getFullText() : item.getStrippedExcerptText();

        // Every value is a string, so the creation date is written in its decimal form.
        cursor.addRow(
                new String[]{
                        item.getId(),
                        item.getStrippedTitle(),
                        text,
                        item.getPublisher(),
                        contentType.name(),
                        item.getSourceURL(),
                        item.getNextPageKey(),
                        String.valueOf(item.getDateCreated()),
                }
        );
    }

    /**
     * Deletes are not supported, so nothing changes and 0 rows are reported.
     */
    @Override public int delete(Uri uri, String where, String[] whereArgs) {
        return 0;
    }

    /**
     * Returns the given URI unchanged without storing anything.
     */
    @Override public Uri insert(Uri uri, ContentValues values) {
        return uri;
    }

    @Override public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        return 0;
    }

    @Override public String getType(Uri uri) {
        String type;
        switch (URI_MATCHER.match(uri)) {
            case 1:
                type = "vnd.android.cursor.dir/vnd.flipboard.feeditems";
                break;
            case 2:
                type = "vnd.android.cursor.item/vnd.flipboard.feeditems";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return type;
    }

    public enum ContentType {
        TEXT, AUDIO
    }
}
