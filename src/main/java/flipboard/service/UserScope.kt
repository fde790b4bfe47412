package flipboard.service

/**
 * An event about one user, posted on SocialService.scopeEvents. The subclasses say what changed.
 */
open class UserScope(val user: UserSession)

typealias UserEvent = UserScope

/**
 * The user followed or unfollowed section.
 */
class FollowingChangedEvent(user: UserSession, section: Section) : SectionSession(user, section)

/** What the profile page hears when the user follows or unfollows a section. */
typealias FollowsChangedEvent = FollowingChangedEvent

/**
 * The user removed section (a board or magazine) from the sections the user has.
 */
class SectionRemovedEvent(user: UserSession, section: Section) : SectionSession(user, section)

/**
 * The settings of the user's section (a board) changed on the server.
 */
class SectionUpdatedEvent(user: UserSession, section: Section) : SectionSession(user, section)

/**
 * The user's followed sections were added, removed or reordered.
 */
class SectionsChangedEvent(user: UserSession) : UserScope(user)

/**
 * The user's local flip or like count changed.
 */
class LocalCountsChangedEvent(user: UserSession) : UserScope(user)

/**
 * The user's magazines were loaded, fetched or changed.
 */
class MagazinesChangedEvent(user: UserSession) : UserScope(user)

/**
 * The user made a new magazine with remote id magazineId.
 */
class MagazineAddedEvent(user: UserSession, val magazineId: String) : UserScope(user)

/** The user changed the magazine with remote id magazineId (its title, description or cover). */
class MagazineUpdatedEvent(user: UserSession, val magazineId: String) : UserScope(user)

/** The user's profile (name, username, bio or picture) changed on the server. */
class ProfileUpdatedEvent(user: UserSession) : UserScope(user)

/**
 * A group magazine is to be made from the magazine section for the topic title (with its
 * description).
 */
class CreateGroupMagazineEvent(user: UserSession, val section: Section, val title: String, val description: String?) : UserScope(user)

/** The event the magazine screen posts for a new group magazine: its section, the root topic id and the topic title. */
typealias MagazineSectionEvent = CreateGroupMagazineEvent

/**
 * The count of unread notifications changed.
 */
class UnreadCountChangedEvent(user: UserSession) : UserScope(user)

/**
 * The user muted a source domain.
 */
class HideSourceEvent(user: UserSession) : UserScope(user)

/**
 * The recommended boards were dropped and are fetched again when next asked for.
 */
class RecommendedBoardsChangedEvent(user: UserSession) : UserScope(user)

/**
 * The user's feed sections as a whole were replaced.
 */
class FeedSectionsEvent(user: UserSession) : UserScope(user)

/**
 * section of the user was updated.
 */
class SectionUpdateEvent(user: UserSession, section: Section) : SectionSession(user, section)
