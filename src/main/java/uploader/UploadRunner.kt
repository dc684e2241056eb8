package uploader

import eventstore.EventStore

/** Uploads the events of [eventStore]. */
class UploadRunner(@JvmField val eventStore: EventStore)
