// Stand-in for the Sourcepoint consent SDK (com.sourcepoint.cmplibrary, not served by Maven Central).
package com.sourcepoint.cmplibrary.model

/** The tab a privacy manager opens on. */
enum class PMTab { DEFAULT, PURPOSES, VENDORS, FEATURES }
