package encoding

/** Encodes upload batches as its [config] says. */
class DataEncoder(@JvmField val config: Any)
