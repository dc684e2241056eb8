package errors

/** A value that no encoder can write. */
class EncodingException(message: String) : RuntimeException(message)
