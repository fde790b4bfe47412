package app.feed

/**
 * A card that saves the selected state.
 */
interface SelectableCard : Selectable
