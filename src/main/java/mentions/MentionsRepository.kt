/*
 * Fetches profile search results through FlapService and maps each result item into a Mention.
 */
package mentions

import com.flipboard.networking.flap.FlapService
import com.flipboard.networking.flap.data.SearchCategoriesResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mentions.Mention

class MentionsRepository(private val flapService: FlapService) {

    suspend fun searchMentions(query: String): List<Mention> {
        // The network call and mapping run on Dispatchers.IO, so suspend callers need not switch
        // threads themselves.
        return withContext(Dispatchers.IO) {
            val response = flapService.sectionSearch(query, "profile")
            val searchResult: SearchCategoriesResult? = if (response.isSuccessful) response.body() else null

            // A failed response, a null body or no categories all yield an empty list; only the
            // first category's items are mapped, with null id, title and username turned into
            // empty strings.
            val profiles = searchResult?.let {
                val categories = it.categories
                categories?.firstOrNull()?.searchResultItems
            } ?: return@withContext emptyList()

            profiles.map { profile ->
                Mention(
                    id = profile.id ?: "",
                    displayName = profile.title ?: "",
                    username = profile.username ?: "",
                    avatarUrl = profile.imageUrl,
                    description = profile.description,
                    url = profile.url
                )
            }
        }
    }
}
