package holder

/** Three values carried together. */
class ObjectTriple(@JvmField val first: Any?, @JvmField val second: Any?, @JvmField val third: Any?)
