package flipboard.activities;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

import mp.l_2;

// Wraps a function as a Predicate.
public final class TopicPickerPredicate implements Predicate {
    public final l_2 function;

    public TopicPickerPredicate(l_2 function) {
        this.function = function;
    }

    /**
     * and, negate and or delegate to the Predicate$_CC defaults; test forwards to
     * TopicPickerActivity$h.a with the wrapped function.
     */
    public Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    public Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }

    @Override
    public final boolean test(Object p0) {
        return TopicPickerActivity$h.a(this.function, p0);
    }
}
