package common

import tasks.TaskHandle

/** A messaging token request: [requestTask] starts one, identified through [installationsApi]. */
class TokenFetch(@JvmField val installationsApi: Any?, private val request: () -> TaskHandle) {
    fun requestTask(): TaskHandle = request()
}
