/*
 * Renders a map of camera metadata into a StringBuilder as a titled listing, one key per line,
 * sorted by key name. Keys that are camera2 characteristic, result or request keys print by their
 * name and any other key prints through toString. Object-array values are joined element by
 * element through a ValueFormatter, and other values print through toString.
 */
package app.camerainfo

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.os.Handler

internal object CameraMetadataFormatter {
    /**
     * Volatile makes a write from one thread visible to reads on other threads.
     */
    @JvmField
    @Volatile
    var handler: Handler? = null

    @JvmStatic
    fun appendMapSection(sb: StringBuilder, title: String, map: Map<*, *>) {
        // An empty map still gets one line: for example, the title "Lens" yields "Lens: (None)"
        // and nothing else is appended.
        if (map.isEmpty()) {
            sb.append("$title: (None)\n")
            return
        }
        sb.append("$title\n")
        map.entries
            .map { (key, value) ->
                val keyName = when (key) {
                    is CameraCharacteristics.Key<*> -> key.name
                    is CaptureResult.Key<*> -> key.name
                    is CaptureRequest.Key<*> -> key.name
                    else -> key.toString()
                }
                // Only object arrays match Array<*>, so primitive arrays such as IntArray fall
                // through to toString below.
                val valueStr = if (value is Array<*>) {
                    val fmt = ValueFormatter(2)
                    buildString {
                        append("[")
                        var count = 0
                        for (item in value) {
                            if (++count > 1) append(", ")
                            append(fmt(item))
                        }
                        append("]")
                    }
                } else {
                    value?.toString() ?: "null"
                }
                Pair(keyName, valueStr)
            }
            .sortedBy { it.first }
            .forEach { item ->
                sb.append("  ${item.first.padEnd(50, ' ')} ${item.second}\n")
            }
    }
}
