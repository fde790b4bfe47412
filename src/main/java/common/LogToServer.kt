package common

import ads.CrashReporter

/** Sends [throwable], with the optional [message], to the crash reporting server as a non-fatal. */
@JvmOverloads
fun logToServer(throwable: Throwable, message: String? = null) = CrashReporter.reportNonFatal(throwable, message)
