/*
 * Each call builds a new MentionsRepository around the given FlapService.
 */
package mentions

import com.flipboard.networking.flap.FlapService

object MentionsRepositoryFactory {
    fun createRepository(flapService: FlapService): MentionsRepository {
        return MentionsRepository(flapService)
    }
}
