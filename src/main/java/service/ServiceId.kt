package service

/** The service a group of feed sources was found on. */
enum class ServiceId {
    flipboard,
}
