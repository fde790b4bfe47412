package flap

import com.flipboard.networking.flap.FlapService

/** Holds the main API's service for the stores built on it. */
class FlapStore(val flapService: FlapService)
