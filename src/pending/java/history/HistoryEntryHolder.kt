/*
 * Holder exposing a ViewHistoryEntity entry that only this class assigns.
 */
package history

import flipboard.history.ViewHistoryEntity
import r5.p0_2

/**
 * Holds a [ViewHistoryEntity].
 */
class HistoryEntryHolder : p0_2<ViewHistoryEntity>() {

    var entry: ViewHistoryEntity? = null
        private set
}
