/*
 * Lets code that takes a raw Predicate apply a Kotlin item filter: test hands the stored function
 * and the item to Section.ItemFilters.matches and returns its answer.
 */
package flipboard.service;

import java.util.function.Predicate;

import kotlin.jvm.functions.Function1;

/**
 * Adapts the Function1 filter to java.util.function.Predicate through Section.ItemFilters.matches.
 */
public final class FilterPredicate implements Predicate {
    public final Function1<Object, Boolean> filter;

    public FilterPredicate(Function1<Object, Boolean> filter) {
        super();
        this.filter = filter;
    }

    @Override
    public final boolean test(Object item) {
        return Section.ItemFilters.matches(filter, item);
    }
}
