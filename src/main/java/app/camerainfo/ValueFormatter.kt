package app.camerainfo

/** Formats a value for a metadata dump; kind 2 formats one element of an array value. */
class ValueFormatter(@JvmField val kind: Int) : (Any?) -> String {
    override fun invoke(item: Any?): String = when (item) {
        is IntArray -> item.contentToString()
        is LongArray -> item.contentToString()
        is FloatArray -> item.contentToString()
        is Array<*> -> item.contentDeepToString()
        else -> item.toString()
    }
}
