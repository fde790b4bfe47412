package flipboard.activities

/**
 * The section whose follow waits on the sign-in; only its title is carried.
 */
class SectionTarget(sectionTitle: String) : TopicTarget(1, sectionTitle)
