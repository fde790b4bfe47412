/*
 * A logger shared by the home carousel pager code.
 */
package app.boards

import flipboard.util.Logger

val carouselPagerLog: Logger = Logger.get("home carousel pager")
