package backend

import encoding.DataEncoder

/** Where the transport uploads: the [encoder] of its batches and the read timeout of a request. */
class UploadBackend(@JvmField val encoder: DataEncoder, @JvmField val readTimeoutMs: Int)
