package flipboard.service

/**
 * The server files FileStore fetches, by their file name on the server.
 */
enum class FileType(val filename: String) {
    CONTENT_GUIDE("contentGuide.json"),
}
