package core

import java.net.URL

/** The outcome of an upload: the status [code], a [redirectUrl] to retry at, and how long to wait before the next request. */
class HttpResult(@JvmField val code: Int, @JvmField val redirectUrl: URL?, @JvmField val nextRequestWaitMillis: Long)
