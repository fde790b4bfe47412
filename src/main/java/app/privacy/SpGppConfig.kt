/*
 * Holds three optional answers, each null unless given, compared by value.
 */
package app.privacy

data class SpGppConfig(
    val coveredTransaction: YesNo? = null,
    val optOutOptionMode: YesNoNotApplicable? = null,
    val serviceProviderMode: YesNoNotApplicable? = null
)
