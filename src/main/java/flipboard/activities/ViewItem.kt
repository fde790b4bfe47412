/*
 * Base for list rows; each subclass fixes its VideoRowType.
 */
package flipboard.activities

sealed class ViewItem(val viewType: VideoRowType)
