package activity.result

/** Told of a result for a request code. */
fun interface ResultListener {
    fun onResult(requestCode: Int, payload: Any?)
}
