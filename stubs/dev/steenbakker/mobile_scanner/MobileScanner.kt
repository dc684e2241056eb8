// Stand-in for the mobile_scanner Flutter plugin (an outside library no registry here serves): its
// entry points forward to the callbacks and handlers they are given.
package dev.steenbakker.mobile_scanner

import com.google.mlkit.vision.barcode.BarcodeScanner
import io.flutter.plugin.common.MethodChannel
import tasks.TaskHandle

object MobileScanner {
    /** Hands scanned barcodes to [callback]. */
    @JvmStatic fun deliverBarcodes(callback: BarcodeCallback, barcodes: Any?) = callback.onBarcodes(barcodes)

    /** Hands a camera value to [callback]. */
    @JvmStatic fun deliverValue(callback: ValueCallback, value: Any?) = callback.onValue(value)

    /** A finished scan task closes its scanner. */
    @JvmStatic fun closeScanner(scanner: BarcodeScanner, task: TaskHandle) = scanner.close()
}

class BarcodeCallback(@JvmField val onBarcodes: (Any?) -> Unit)

class ValueCallback(@JvmField val onValue: (Any?) -> Unit)

/** Applies zoom ratios through [applyZoom]. */
class MobileScannerHandler(private val applyZoom: (Float) -> Boolean) {
    companion object {
        @JvmStatic fun setZoom(handler: MobileScannerHandler, zoom: Float): Boolean = handler.applyZoom(zoom)
    }
}

/** Sends scanner events to the Dart side through [sink]. */
class BarcodeHandler(private val sink: MethodChannel.Result) {
    companion object {
        @JvmStatic
        fun sendError(handler: BarcodeHandler, code: String, message: String, details: Any?) = handler.sink.error(code, message, details)
    }
}
