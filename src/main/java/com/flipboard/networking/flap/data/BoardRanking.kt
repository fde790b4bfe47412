package com.flipboard.networking.flap.data

/** How a board (custom feed) orders its items; the names are the server's values. */
enum class BoardRanking {
    personalized,
    age,
}

typealias BoardRanking2 = BoardRanking
