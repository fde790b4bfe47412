package com.flipboard.customFeed

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A web domain the user has met, with how many times; the feed builder suggests the recent ones. */
@Entity
data class WebDomainHistory(
    @PrimaryKey val sourceDomain: String,
    val count: Long?,
)
