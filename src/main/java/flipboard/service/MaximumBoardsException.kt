package flipboard.service

import java.io.IOException

/** The server refused a new board: the user already has the most boards allowed. */
class MaximumBoardsException(message: String?) : IOException(message)
