package holder

/** Three values carried together. */
open class ObjectTriple(@JvmField val first: Any?, @JvmField val second: Any?, @JvmField val third: Any?)
