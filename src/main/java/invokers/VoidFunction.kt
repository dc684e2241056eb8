package invokers

/** A function whose result is of no use. */
typealias VoidFunction = (Any?) -> Any?
