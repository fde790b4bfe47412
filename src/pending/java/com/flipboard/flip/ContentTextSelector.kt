/*
 * Maps each Mention to its id, as a function object usable as a selector.
 */
package com.flipboard.flip

import mention.Mention

internal object ContentTextSelector : Function1<Mention, Any> {
    override fun invoke(it: Mention): Any {
        return it.id
    }
}
