/*
 * An InstanceCard ties one card id to a topic's remote id and its title, with a free-topic flag
 * and an enabled flag that defaults to true.
 */
package app.welnetix

data class InstanceCard(
    val cardId: Int,
    val remoteId: String,
    val title: String,
    val isFreeTopic: Boolean,
    val enabled: Boolean = true,
) {
    /**
     * Output is labelled WelnetixInstanceCard rather than InstanceCard.
     */
    override fun toString(): String =
        "WelnetixInstanceCard(cardId=$cardId, remoteId=$remoteId, title=$title, isFreeTopic=$isFreeTopic, enabled=$enabled)"
}
