/*
 * Turns a View's detach callbacks into an Observable source. Each subscription registers its own
 * listener on the view, and disposing that subscription removes the listener again. Every detach
 * pushes the same shared marker object, so subscribers react to the event and not to any value.
 */
package app.view;

import android.view.View;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import io.reactivex.rxjava3.android.MainThreadDisposable;

/**
 * Emits a signal each time the view is detached from its window.
 */
final class ViewAttachObservable implements ObservableOnSubscribe<Object> {
	final View view;

	public ViewAttachObservable(View view) {
		this.view = view;
	}

	@Override
	public void subscribe(ObservableEmitter<Object> emitter) {
		// verifyMainThread throws IllegalStateException off the main thread, so subscribe only
		// there.
		MainThreadDisposable.verifyMainThread();
		ViewAttachListener listener = new ViewAttachListener(emitter);
		emitter.setDisposable(listener);
		view.addOnAttachStateChangeListener(listener);
	}

	static final Object SENTINEL = new Object();

	class ViewAttachListener extends MainThreadDisposable implements View.OnAttachStateChangeListener {
		final ObservableEmitter<Object> emitter;

		public ViewAttachListener(ObservableEmitter<Object> emitter) {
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
			ViewAttachObservable.this.view.removeOnAttachStateChangeListener(this);
		}
	}
}
