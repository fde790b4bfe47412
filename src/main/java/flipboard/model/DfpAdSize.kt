package flipboard.model

/** A banner size in dp that an Ad Manager slot accepts or was served in. */
data class DfpAdSize(val width: Int, val height: Int)
