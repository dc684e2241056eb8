package json

import android.util.JsonWriter
import java.io.Writer

/**
 * Writes values as JSON to [writer]: null, strings, numbers, booleans, maps and collections as
 * they are, other objects through the encoders (see [JsonEncoderConfig]).
 */
class JsonEncodingWriter(
    @JvmField val writer: Writer,
    private val objectEncoders: Map<Class<*>, (Any) -> Map<String, Any?>>,
    private val valueEncoders: Map<Class<*>, (Any) -> Any?>,
    private val fallbackEncoder: (Any) -> Map<String, Any?>,
    private val ignoreNullValues: Boolean,
) {
    private val json = JsonWriter(writer)

    fun write(value: Any?): JsonEncodingWriter {
        when (value) {
            null -> json.nullValue()
            is String -> json.value(value)
            is Boolean -> json.value(value)
            is Number -> json.value(value)
            is Map<*, *> -> writeObject(value)
            is Collection<*> -> {
                json.beginArray()
                value.forEach { write(it) }
                json.endArray()
            }
            else -> {
                val valueEncoder = valueEncoders[value.javaClass]
                if (valueEncoder != null) write(valueEncoder(value))
                else writeObject((objectEncoders[value.javaClass] ?: fallbackEncoder)(value))
            }
        }
        return this
    }

    private fun writeObject(fields: Map<*, *>) {
        json.beginObject()
        for ((name, field) in fields) {
            if (field == null && ignoreNullValues) continue
            json.name(name.toString())
            write(field)
        }
        json.endObject()
    }

    /** Flushes what is written; the document must be complete. */
    fun finish() {
        json.flush()
    }
}
