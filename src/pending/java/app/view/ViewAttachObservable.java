package app.view;

import android.view.View;

import io.reactivex.rxjava3.core.s_2;
import io.reactivex.rxjava3.core.t_2;

import uithread.UiThreadDisposable;

/**
 * Emits a signal each time the view is detached from its window.
 */
final class ViewAttachObservable implements t_2<Object> {
	/**
	 * The view whose detach events are emitted.
	 */
	final View view;

	public ViewAttachObservable(View view) {
		this.view = view;
	}

	@Override
	public void subscribe(s_2<Object> emitter) {
		// Listener registration and removal must run on the UI thread.
		UiThreadDisposable.verifyUiThread();
		ViewAttachListener listener = new ViewAttachListener(emitter);
		emitter.b(listener);
		view.addOnAttachStateChangeListener(listener);
	}

	/**
	 * One shared value is emitted for every detach, so only the event matters.
	 */
	static final Object SENTINEL = new Object();

	class ViewAttachListener extends UiThreadDisposable implements View.OnAttachStateChangeListener {
		final s_2<Object> emitter;

		public ViewAttachListener(s_2<Object> emitter) {
			this.emitter = emitter;
		}

		@Override
		public void onViewAttachedToWindow(View view) {
		}

		@Override
		public void onViewDetachedFromWindow(View view) {
			emitter.onNext(SENTINEL);
		}

		@Override
		protected void onDispose() {
			// Disposing unregisters the listener, so the view stops holding the emitter.
			ViewAttachObservable.this.view.removeOnAttachStateChangeListener(this);
		}
	}
}
