package flipboard.boxer.gui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.trello.rxlifecycle.FragmentEvent;

import rx.subjects.BehaviorSubject;

/**
 * Fragment base that publishes its lifecycle through a BehaviorSubject, in the same way as
 * BoxerActivity.
 */
public class BoxerFragment extends Fragment {
    /**
     * Events for entering a state are pushed after the super call and events for leaving one
     * before it, so subscribers see teardown while the fragment is intact. New subscribers get the
     * latest event replayed.
     */
    private final BehaviorSubject<FragmentEvent> lifecycleSubject = BehaviorSubject.create();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        lifecycleSubject.onNext(FragmentEvent.ATTACH);
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        lifecycleSubject.onNext(FragmentEvent.CREATE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW);
    }

    @Override
    public void e() {
        super.e();
        lifecycleSubject.onNext(FragmentEvent.START);
    }

    @Override
    public void w() {
        super.w();
        lifecycleSubject.onNext(FragmentEvent.RESUME);
    }

    @Override
    public void x() {
        lifecycleSubject.onNext(FragmentEvent.PAUSE);
        super.x();
    }

    @Override
    public void f() {
        lifecycleSubject.onNext(FragmentEvent.STOP);
        super.f();
    }

    @Override
    public void g() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW);
        super.g();
    }

    @Override
    public void y() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY);
        super.y();
    }

    @Override
    public void d() {
        lifecycleSubject.onNext(FragmentEvent.DETACH);
        super.d();
    }
}
