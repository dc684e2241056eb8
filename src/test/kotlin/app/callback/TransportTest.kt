package app.callback

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import backend.UploadBackend
import com.google.common.util.concurrent.Futures
import com.google.firebase.messaging.TaskHolder
import com.google.firebase.messaging.WakefulIntents
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.sun.net.httpserver.HttpServer
import common.IndexedFunction
import common.TokenFetch
import dev.steenbakker.mobile_scanner.BarcodeCallback
import dev.steenbakker.mobile_scanner.MobileScannerHandler
import dev.steenbakker.mobile_scanner.ValueCallback
import encoding.DataEncoder
import errors.EncodingException
import eventstore.EventStore
import holder.ObjectTriple
import installations.IdStore
import installations.InstallationsClient
import io.flutter.embedding.android.KeyboardManager
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import json.JsonEncoderConfig
import metrics.DropMetrics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import payload.UploadBatch
import tasks.CompletableTask
import uploader.UploadRunner

/** Event store maintenance, uploads, messaging and scanner callbacks of MultiCallbackAdapter. */
@RunWith(RobolectricTestRunner::class)
class TransportTest {
    private val context = RuntimeEnvironment.getApplication()
    private val seen = ArrayList<Any?>()
    private var now = 10_000L

    private fun EventStore.addEvent(transport: String, timestamp: Long) =
        openDatabase().execSQL("INSERT INTO events (transport_name, timestamp_ms) VALUES (?, ?)", arrayOf<Any>(transport, timestamp))

    private fun EventStore.dropped() = openDatabase().rawQuery("SELECT log_source, events_dropped_count FROM log_event_dropped ORDER BY log_source", null)
        .use { generateSequence { if (it.moveToNext()) it.getString(0) to it.getLong(1) else null }.toList() }

    @Test
    fun expiredEventsAreCountedAsDroppedThenReportedAndCleared() {
        val store = EventStore(context, null, { now }, EventStore.Config(3_000))
        listOf("cct" to 1_000L, "cct" to 6_999L, "fcm" to 5_000L, "fcm" to 7_000L).forEach { (t, ms) -> store.addEvent(t, ms) }
        assertEquals(3, MultiCallbackAdapter(28, store).runDatabaseTask())
        store.addEvent("cct", 2_000)
        assertEquals(1, MultiCallbackAdapter(28, store).runDatabaseTask())
        assertEquals(listOf("cct" to 3L, "fcm" to 1L), store.dropped())

        now = 12_000
        val metrics = MultiCallbackAdapter(27, store).runDatabaseTask() as DropMetrics
        assertEquals(setOf("cct" to listOf(1 to 3L), "fcm" to listOf(1 to 1L)), metrics.logSourceMetrics.toSet())
        assertEquals(10_000L to 12_000L, metrics.window)

        assertEquals(null, MultiCallbackAdapter(0, UploadRunner(store)).runDatabaseTask())
        assertEquals(emptyList<Any>(), store.dropped())
        assertEquals(12_000L, store.openDatabase().rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state", null)
            .use { it.moveToFirst(); it.getLong(0) })
    }

    private fun gzip(text: String) = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(text.toByteArray()) } }.toByteArray()

    private val config = JsonEncoderConfig(mapOf(UploadBatch::class.java to { batch -> mapOf("logRequest" to (batch as UploadBatch).logRequests, "note" to null) }),
        emptyMap(), { throw EncodingException("No encoder for ${it.javaClass}") }, true)
    private val backend = MultiCallbackAdapter(0, UploadBackend(DataEncoder(config), 5_000))

    @Test
    fun uploadPostsGzippedJsonAndReadsTheReply() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            seen.add(exchange.requestHeaders.getFirst("X-Goog-Api-Key"))
            seen.add(GZIPInputStream(exchange.requestBody).readBytes().decodeToString())
            when (exchange.requestURI.path) {
                "/ok" -> {
                    val body = gzip("{\"nextRequestWaitMillis\":\"1234\"}")
                    exchange.responseHeaders.add("Content-Encoding", "gzip")
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.use { it.write(body) }
                }
                "/moved" -> {
                    exchange.responseHeaders.add("Location", "http://127.0.0.1/new")
                    exchange.sendResponseHeaders(302, -1)
                }
                else -> exchange.sendResponseHeaders(503, -1)
            }
            exchange.close()
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            val ok = backend.upload(ObjectTriple(URL("$base/ok"), "key", UploadBatch(listOf(mapOf("source" to 7)))))
            assertEquals(listOf("key", "{\"logRequest\":[{\"source\":7}]}"), seen)
            assertEquals(200 to 1234L, ok.code to ok.nextRequestWaitMillis)
            val moved = backend.upload(ObjectTriple(URL("$base/moved"), null, UploadBatch(emptyList())))
            assertEquals(302 to URL("http://127.0.0.1/new"), moved.code to moved.redirectUrl)
            assertEquals(503, backend.upload(ObjectTriple(URL("$base/down"), null, UploadBatch(emptyList()))).code)
            assertEquals(400, backend.upload(ObjectTriple(URL("$base/ok"), null, UploadBatch(listOf(Any())))).code)
        } finally {
            server.stop(0)
        }
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        assertEquals(500, backend.upload(ObjectTriple(URL("http://127.0.0.1:$closedPort/"), null, UploadBatch(emptyList()))).code)
    }

    @Test
    fun aTokenRequestIsRetriedAfterFidAlreadyUsedWithTheInstallationDataDeleted() {
        val store = IdStore(context, "app")
        store.dataFile().writeText("{}")
        val retry = CompletableTask()
        val fetch = MultiCallbackAdapter(0, TokenFetch(InstallationsClient(store)) { retry })
        val other = CompletableTask().apply { setException(IllegalStateException("SERVICE_NOT_AVAILABLE")) }
        assertSame(other, fetch.then(other))
        val succeeded = CompletableTask().apply { setResult("token") }
        assertSame(succeeded, fetch.then(succeeded))
        assertTrue(store.dataFile().exists())
        assertSame(retry, fetch.then(CompletableTask().apply { setException(IllegalStateException("FID_ALREADY_USED: try again")) }))
        assertFalse(store.dataFile().exists())
    }

    @Test
    fun completionsReleaseCompleteCancelOrCloseTheirTarget() {
        val done = CompletableTask().apply { setResult(null) }
        val intent = Intent("wakeful")
        MultiCallbackAdapter(14, intent).onComplete(done)
        assertTrue(intent in WakefulIntents.completed)
        val holder = TaskHolder()
        MultiCallbackAdapter(15, holder).onComplete(done)
        assertTrue(holder.task.isSuccessful())
        val scheduler = Executors.newSingleThreadScheduledExecutor()
        val scheduled = scheduler.schedule({}, 1, TimeUnit.HOURS)
        MultiCallbackAdapter(16, scheduled).onComplete(done)
        assertTrue(scheduled.isCancelled)
        scheduler.shutdown()
        val scanner = BarcodeScanner()
        MultiCallbackAdapter(0, scanner).onComplete(done)
        assertTrue(scanner.isClosed)
    }

    @Test
    fun scannerViewAndKeyCallbacksForward() {
        MultiCallbackAdapter(18, BarcodeCallback { seen.add("barcodes" to it) }).accept(1)
        MultiCallbackAdapter(0, ValueCallback { seen.add("value" to it) }).accept(2)
        MultiCallbackAdapter(9, { v: Any? -> seen.add("handler" to v) }).accept(3)
        MultiCallbackAdapter(10, { v: Any? -> seen.add("handler" to v) }).accept(4)
        assertTrue(MultiCallbackAdapter(0, MobileScannerHandler { seen.add("zoom" to it); true }).setZoom(2f))
        MultiCallbackAdapter(0, KeyboardManager.Responder.OnKeyEventHandledCallback { seen.add("key" to it) }).onFrameworkResponse(true)
        MultiCallbackAdapter(0, PayloadSink { seen.add("payload" to it.data) }).deliver(Payload(5))
        assertEquals(null, MultiCallbackAdapter(0, { v: Any? -> seen.add("void" to v); null }).map(6))
        assertEquals(7, MultiCallbackAdapter(0, IndexedFunction(0) { v: Any? -> Futures.immediateFuture(v) }).apply(7).get())
        assertEquals(listOf("barcodes" to 1, "value" to 2, "handler" to 3, "handler" to 4, "zoom" to 2f, "key" to true, "payload" to 5, "void" to 6), seen)

        val buttons = MultiCallbackAdapter(0, arrayOf<Class<*>>(Button::class.java))
        assertTrue(buttons.run(Button(context)))
        assertFalse(buttons.run(TextView(context)))
    }
}
