// Stand-in for ML Kit's barcode scanner (an outside library no registry here serves): only closing.
package com.google.mlkit.vision.barcode

import java.io.Closeable

class BarcodeScanner : Closeable {
    var isClosed = false
        private set

    override fun close() {
        isClosed = true
    }
}

class ZoomSuggestionOptions {
    fun interface ZoomCallback {
        fun setZoom(zoomRatio: Float): Boolean
    }
}
