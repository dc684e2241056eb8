/*
 * Keeps one SharedInstance per string key in a global map: lookups lock the map and create the
 * entry on first use, and they fail if the key was registered with another type.
 */
package app.update

import kotlin.reflect.KClass

fun getSharedInstance(key: String, type: KClass<*>): SharedInstance {
    synchronized(SharedInstance.instances) {
        val instance = SharedInstance.instances.getOrPut(key, { SharedInstance(key, type) })
        check(instance.type == type)
        return instance
    }
}

/** The one instance shared under [key]; it serves [type]. */
class SharedInstance(val key: String, val type: KClass<*>) {
    companion object {
        @JvmField
        val instances = HashMap<String, SharedInstance>()
    }
}
