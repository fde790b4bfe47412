package flipboard.activities

// ---------------------------------------------------------------------------
// Adapter item model
// ---------------------------------------------------------------------------

enum class VideoRowType { CURRENT_VIDEO_INFO, HEADER, VIDEO_ITEM, NO_MORE_VIDEOS }
