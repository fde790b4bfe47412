package app.di

/** Reports a caught error with a message (the app module hands it on to the crash reporter). */
interface ErrorReporter {
    fun report(throwable: Throwable, message: String?)
}
