package app.rx

/**
 * Wraps a single [value].
 */
class ValueHolder<T>(val value: T)
