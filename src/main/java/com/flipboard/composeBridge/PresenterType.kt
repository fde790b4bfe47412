/*
 * Screens the bridge activity can host; ordinals travel in intents.
 */
package com.flipboard.composeBridge

enum class PresenterType {
    Commentary,
    CustomFeeds,
    CustomFeedsTuning,
    ItemFlip,
    MagazineCreateOrEdit,
}
