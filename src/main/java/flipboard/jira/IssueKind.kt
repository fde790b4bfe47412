/*
 * Names the issue kinds, pairing each label with a fixed id string.
 */
package flipboard.jira

enum class IssueKind(val displayName: String, val id: String) {
    BUG("Bug", "1"),
    FEATURE("Feature", "2"),
    TASK("Task", "3");
}
