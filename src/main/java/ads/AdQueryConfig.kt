package ads

/**
 * Which ad formats a feed accepts when it asks for ads: video ads, and the fixed banner sizes
 * (300x250, 300x600, 360x470), and whether the server may override the ad unit's sizes.
 */
data class AdQueryConfig(
    val isAdVideoEnabled: Boolean = true,
    val is300x250Enabled: Boolean = true,
    val is300x600Enabled: Boolean = true,
    val is360x470Enabled: Boolean = true,
    val allowUnitSizeOverrides: Boolean = true,
)
