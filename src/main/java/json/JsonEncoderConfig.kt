package json

/**
 * How values are written as JSON: [objectEncoders] give an object's fields by class,
 * [valueEncoders] turn an object into one plain value, [fallbackEncoder] takes any other class,
 * and with [ignoreNullValues] null fields are left out.
 */
class JsonEncoderConfig(
    @JvmField val objectEncoders: Map<Class<*>, (Any) -> Map<String, Any?>>,
    @JvmField val valueEncoders: Map<Class<*>, (Any) -> Any?>,
    @JvmField val fallbackEncoder: (Any) -> Map<String, Any?>,
    @JvmField val ignoreNullValues: Boolean,
)
