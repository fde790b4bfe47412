package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * Social activity for a list of items: per item its commentary and counts; for profile requests
 * also the profile metrics.
 */
public class CommentaryResult<T> extends FlipboardBaseResponse {
    public List<Item<T>> items;
    public List<Metric> profileMetrics;

    public List<Item<T>> getItems() {
        return items;
    }

    /** The activity of one item; id is the item's social activity id. */
    public static class Item<T> {
        public String id;
        public T item;
        public List<Commentary> commentary;
        public int commentCount;
        public int likeCount;
        public int shareCount;
        public int flipCount;
        public int subscribersCount;
        /** How many users follow the item's author. */
        public int authorFollowerCount;
        public List<Metric> profileMetrics;

        public int likeCount() {
            return likeCount;
        }

        public int commentCount() {
            return commentCount;
        }

        public int shareCount() {
            return shareCount;
        }

        /** Drops [comment] from the thread, and from the comment count when it is a comment. */
        public void removeComment(Commentary comment) {
            if (commentary != null && commentary.remove(comment) && comment.isComment() && commentCount > 0) {
                commentCount--;
            }
        }
    }
}
