package flipboard.service;

import java.util.function.Predicate;

import mp.l_2;

/**
 * Adapts the l_2 filter to java.util.function.Predicate through Section$ItemFilters.matches.
 */
public final class FilterPredicate implements Predicate {
    public final l_2 filter;

    public FilterPredicate(l_2 function1) {
        super();
        this.filter = function1;
    }

    @Override
    public final boolean test(Object obj) {
        return Section$ItemFilters.matches(filter, obj);
    }
}
