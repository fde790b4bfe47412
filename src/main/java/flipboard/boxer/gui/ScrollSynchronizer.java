/*
 * Keeps a group of scrollers at the same position of type P: each registered scroller can push its
 * position to the others, or offer a scroll request that the first willing peer takes over.
 * Scrollers are held through weak references, so registering does not keep them alive.
 */
package flipboard.boxer.gui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScrollSynchronizer<P> {
	public static final ScrollSynchronizer<String> defaultInstance = new ScrollSynchronizer<>();
	private List<WeakReference<SyncedScroller<P>>> scrollers = new ArrayList<WeakReference<SyncedScroller<P>>>();

	public ScrollSynchronizer() {
	}

	public void addScroller(SyncedScroller<P> scroller) {
		scrollers.add(new WeakReference<SyncedScroller<P>>(scroller));
		scroller.synchronizer = this;
	}

	/**
	 * Also prunes every cleared reference while searching.
	 */
	public void removeScroller(SyncedScroller<P> scroller) {
		scroller.synchronizer = null;
		Iterator<WeakReference<SyncedScroller<P>>> it = scrollers.iterator();

		while (it.hasNext()) {
			WeakReference<SyncedScroller<P>> s = it.next();
			if (s.get() == null || s.get() == scroller) {
				it.remove();
			}
		}
	}

	/**
	 * A request stops at the first peer whose onScrollRequest returns true, after earlier peers
	 * have already been set. position must be non-null, since equals is called on it.
	 */
	boolean propagate(P position, boolean isScrollRequest, SyncedScroller sender) {
		for (WeakReference<SyncedScroller<P>> ws : scrollers) {
			SyncedScroller<P> s = ws.get();
			if (s == null || s == sender) {
				continue;
			}

			if (isScrollRequest) {
				if (s.onScrollRequest(position)) {
					return true;
				}
			}

			if (!position.equals(s.getScrollPosition())) {
				s.setScrollPosition(position);
			}
		}
		return false;
	}

	public static abstract class SyncedScroller<P> {
		ScrollSynchronizer<P> synchronizer;

		public final void syncToOthers() {
			if (synchronizer != null) {
				synchronizer.propagate(getScrollPosition(), false, this);
			}
		}

		protected abstract boolean onScrollRequest(P position);

		protected abstract P getScrollPosition();

		protected abstract void setScrollPosition(P position);

		public final boolean propagateFrom(P position) {
			return synchronizer != null && synchronizer.propagate(position, true, this);
		}
	}
}
