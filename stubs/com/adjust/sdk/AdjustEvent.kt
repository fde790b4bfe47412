// Stand-in for the Adjust attribution SDK (see Adjust.kt): an event with its token, tracked in memory.
package com.adjust.sdk

class AdjustEvent(val eventToken: String)
