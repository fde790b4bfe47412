package flipboard.activities;

import java.util.function.Predicate;

import kotlin.jvm.functions.Function1;

// Wraps a function as a Predicate.
public final class TopicPickerPredicate implements Predicate {
    public final Function1 function;

    public TopicPickerPredicate(Function1 function) {
        this.function = function;
    }

    /**
     * and, negate and or are Predicate's defaults; test returns what the wrapped function gives.
     */
    public Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public Predicate negate() {
        return Predicate.super.negate();
    }

    public Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    @Override
    public final boolean test(Object value) {
        return (Boolean) this.function.invoke(value);
    }
}
