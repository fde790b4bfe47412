/*
 * Sealed root for content sources, so subclasses stay within this module and package.
 */
package ads

sealed class ContentSource
