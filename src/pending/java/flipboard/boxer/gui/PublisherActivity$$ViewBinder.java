/*
 * Binds the activity's annotated fields to views looked up by id and wires the follow, followed
 * and back views to follow(), unfollow() and goBack() through debouncing click listeners. Each
 * lookup is of a required view, so binding fails when the layout lacks one. The returned unbinder
 * keeps the three clickable views so that unbind can clear their listeners and null the fields;
 * unbind works once and throws on a second call.
 */
package flipboard.boxer.gui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.boxer.app.R;

public class PublisherActivity$$ViewBinder<T extends flipboard.boxer.gui.PublisherActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    PublisherActivity$$ViewBinder.InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.publisher_name, "field 'publisherNameTextView'");
    target.publisherNameTextView = finder.castView(view, R.id.publisher_name, "field 'publisherNameTextView'");
    view = finder.findRequiredView(source, R.id.progress, "field 'loadingView'");
    target.loadingView = view;
    view = finder.findRequiredView(source, R.id.publisher_follow, "field 'publisherFollow' and method 'follow'");
    target.publisherFollow = view;
    // The unbinder keeps its own reference, since the listener must still be cleared after
    // target.publisherFollow is nulled.
    unbinder.followView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.follow();
      }
    });
    view = finder.findRequiredView(source, R.id.publisher_followed, "field 'publisherFollowed' and method 'unfollow'");
    target.publisherFollowed = view;
    unbinder.followedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.unfollow();
      }
    });
    view = finder.findRequiredView(source, R.id.swipe_refresh, "field 'refresh'");
    target.refresh = finder.castView(view, R.id.swipe_refresh, "field 'refresh'");
    // The back view is not stored on the activity, so the unbinder's reference is the only one
    // used to clear its listener.
    view = finder.findRequiredView(source, R.id.publisher_back, "method 'goBack'");
    unbinder.backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.goBack();
      }
    });
    return unbinder;
  }

  protected PublisherActivity$$ViewBinder.InnerUnbinder<T> createUnbinder(T target) {
    return new PublisherActivity$$ViewBinder.InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends flipboard.boxer.gui.PublisherActivity> implements Unbinder {
    private T target;

    View followView;

    View followedView;

    View backView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * Nulling target after unbinding is what makes a second call throw instead of clearing the
     * fields again.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbindViews(target);
      target = null;
    }

    /**
     * Fields are nulled and listeners cleared, so the activity's view references are released
     * after unbinding.
     */
    protected void unbindViews(T target) {
      target.recyclerView = null;
      target.publisherNameTextView = null;
      target.loadingView = null;
      followView.setOnClickListener(null);
      target.publisherFollow = null;
      followedView.setOnClickListener(null);
      target.publisherFollowed = null;
      target.refresh = null;
      backView.setOnClickListener(null);
    }
  }
}
