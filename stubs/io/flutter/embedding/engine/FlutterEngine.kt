// Stand-in for the Flutter engine (a host program): starting it initialises the loader, and its
// Dart executor carries the platform channels.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.FlutterInjector
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()

    init {
        val loader = FlutterInjector.instance().flutterLoader()
        loader.startInitialization(context.applicationContext)
        loader.ensureInitializationComplete(context.applicationContext, null)
    }
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
