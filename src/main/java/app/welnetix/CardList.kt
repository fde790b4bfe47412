/*
 * Holds the list of InstanceCard values that is stored as JSON.
 */
package app.welnetix

class CardList(val cardTopics: List<InstanceCard>)
