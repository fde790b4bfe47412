package com.flipboard.data.models

/** The deep link an install or open link carries: which kind (key) and its value. */
data class BranchProperties(val deepLinkKey: String?, val deepLinkValue: String?)
