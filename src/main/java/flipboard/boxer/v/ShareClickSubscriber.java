/*
 * Answers each share-button click by handing the activity to DetailClickListener.share; the click
 * itself carries no value.
 */
package flipboard.boxer.v;

import rx.functions.Action1;

/**
 * The header's share button: shares the article.
 */
class ShareClickSubscriber implements Action1<Void> {
    private final VDetailActivity activity;

    ShareClickSubscriber(VDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Void click) {
        DetailClickListener.share(activity);
    }
}
