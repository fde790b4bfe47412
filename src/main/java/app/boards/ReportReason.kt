/*
 * The five reasons a report can give.
 */
package app.boards

enum class ReportReason {
    broken,
    deceptive,
    inappropriate,
    fake,
    irrelevant
}
