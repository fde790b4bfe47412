package flipboard.service

/**
 * Whether [user] owns the section: its entry names the user as its owner, or, for a magazine, the
 * user's magazine of the section's target has the user as author. Signed-out users own nothing.
 */
fun Section.isOwnedBy(user: User): Boolean {
    val uid = user.uid ?: return false
    val ownerId = tocSection.userid
    if (ownerId != null) {
        return ownerId == uid
    }
    return isMagazine && user.findMagazine(meta.magazineTarget)?.author?.userid == uid
}
