/*
 * Declares a package-level logger named for follow-discovery topic messages.
 */
package app.community

import flipboard.util.Logger

val followDiscoveryTopic = Logger.create("follow_discovery_topic")
