// Stand-in for the Flutter engine's injector and loader (the engine is a host program, not rebuilt
// here): the loader "loads" the app's AOT library, checking that a named one is an ELF file.
package io.flutter

import android.content.Context
import java.io.File

class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private var instance = FlutterInjector()

        @JvmStatic fun instance(): FlutterInjector = instance

        /** A fresh injector, with its loader not yet initialised, as in a new process. */
        @JvmStatic fun reset() {
            instance = FlutterInjector()
        }
    }
}

class FlutterLoader {
    private var started = false

    /** The arguments the engine started with; null until it has. */
    var engineArgs: Array<String>? = null
        private set

    fun initialized() = engineArgs != null

    fun startInitialization(context: Context) {
        started = true
    }

    fun ensureInitializationComplete(context: Context, args: Array<String>?) {
        if (initialized()) return
        check(started) { "startInitialization must be called first" }
        val arguments = args ?: emptyArray()
        arguments.firstOrNull { it.startsWith(AOT_LIBRARY_FLAG) }?.let { flag ->
            val library = File(flag.removePrefix(AOT_LIBRARY_FLAG))
            val magic = ByteArray(4)
            val read = if (library.canRead()) library.inputStream().use { it.read(magic) } else -1
            if (read != 4 || !magic.contentEquals(ELF_MAGIC)) {
                throw IllegalStateException("Could not load AOT library ${library.path}")
            }
        }
        engineArgs = arguments
    }

    private companion object {
        const val AOT_LIBRARY_FLAG = "--aot-shared-library-name="
        val ELF_MAGIC = byteArrayOf(0x7F, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte())
    }
}
