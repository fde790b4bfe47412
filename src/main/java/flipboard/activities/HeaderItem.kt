/*
 * A header row in the video list, carrying its title text.
 */
package flipboard.activities

class HeaderItem(val title: String) : ViewItem(VideoRowType.HEADER)
