/*
 * Implements many callback interfaces in one class: the integer kind picks which behaviour runs,
 * and target holds the object that behaviour acts on. Every method casts target to the type its
 * kind expects, so a mismatched kind and target fail with ClassCastException when the callback
 * fires. The behaviours cover camera frame intake and shutdown, binding future completers,
 * event-store drop metrics and expiry, a gzipped JSON upload, a token retry, and a Flutter channel
 * for APK and core-patch installs and version reporting. Dispatch for kind 0 builds a kind-4
 * instance, which stores the registry's completer when the deinit future is created.
 */
package app.callback

import app.ralnotra.RalnoTraInstaller
import app.ralnotra.ScannerCallbackTask
import app.update.RalnoTraManager
import background.ActivityJob
import backend.UploadBackend
import callbacks.ValueHandler
import common.IndexedFunction
import common.IndexedRunnable
import common.TokenFetch
import core.CameraRegistry
import core.ExposureState
import core.FocusState
import core.HttpResult
import core.ImageAvailableListener
import core.ImageSource
import core.WhiteBalanceState
import coroutines.JobHandle
import coroutines.Launcher
import encoding.DataEncoder
import errors.EncodingException
import eventstore.EventStore
import functions.VoidMapper
import futures.AsyncMapper
import futures.DoneFutures
import futures.FuturePropagation
import guard.GuardedTask
import holder.ObjectTriple
import imageinfo.CaptureImageInfo
import installations.InstallationsClient
import invokers.VoidFunction
import json.JsonEncoderConfig
import json.JsonEncodingWriter
import metrics.DropMetrics
import metrics.DropReason
import payload.UploadBatch
import payload.UploadReply
import pipe.CameraPresence
import pipe.FetchDataBlock
import pipe.FrameCollector
import processing.SettableFutureHolder
import processing.SurfaceOutput
import resolve.Completer
import resolve.Resolver
import runnables.IndexedTask
import tasks.CompletionListener
import tasks.TaskContinuation
import tasks.TaskHandle
import tasks.ValueListener
import uploader.UploadRunner
import util.CameraLog
import util.ExecutorSource
import util.FutureFactory
import util.ImageChecks
import util.TransportLog

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View

import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.messaging.DropMetricsBuilder
import com.google.firebase.messaging.DropMetricsReader
import com.google.firebase.messaging.TaskHolder
import com.google.firebase.messaging.WakefulIntents
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions

import dev.steenbakker.mobile_scanner.BarcodeCallback
import dev.steenbakker.mobile_scanner.MobileScanner
import dev.steenbakker.mobile_scanner.MobileScannerHandler
import dev.steenbakker.mobile_scanner.ValueCallback

import io.flutter.embedding.android.KeyChannelResponder
import io.flutter.embedding.android.KeyboardManager
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.util.ViewUtils

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ScheduledFuture
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import vn.ksk.ksk_intake.MainActivity

// One class serving many callback interfaces; [kind] selects the behaviour and [target] is the captured object.
class MultiCallbackAdapter(@JvmField val kind: Int, @JvmField val target: Any?) : Resolver, PayloadSink,
    ImageAvailableListener, MethodChannel.MethodCallHandler, TaskContinuation, AsyncMapper, VoidMapper, CompletionListener,
    ValueListener, ViewUtils.ViewVisitor, ZoomSuggestionOptions.ZoomCallback,
    KeyEventChannel.EventResponseHandler, GuardedTask {

    /**
     * Kinds 9 and 10 behave identically, and every kind other than 9, 10 and 18 goes to
     * MobileScanner.deliverValue.
     */
    override fun accept(obj: Any?) {
        when(kind) {
            9 -> { (target as ValueHandler).invoke(obj) }
            10 -> { (target as ValueHandler).invoke(obj) }
            18 -> MobileScanner.deliverBarcodes(target as BarcodeCallback, obj)
            else -> MobileScanner.deliverValue(target as ValueCallback, obj)
        }
    }

    /**
     * Ignores kind: target must be an IndexedFunction whose result is a ListenableFuture,
     * otherwise one of the casts throws.
     */
    override fun apply(obj: Any?): ListenableFuture<*> = (target as IndexedFunction).invoke(obj) as ListenableFuture<*>

    /**
     * Forwards the payload unchanged to target, which must itself be a PayloadSink; kind is not
     * consulted.
     */
    override fun deliver(obj: Payload) { (target as PayloadSink).deliver(obj) }

    /**
     * Each branch opens the store's database and runs its statements in one transaction. It marks
     * the transaction successful only after all of them complete, so an exception lets
     * endTransaction roll the work back. Kind 27 reads drop counts, kind 28 expires old events,
     * and any other kind treats target as an UploadRunner and clears the drop table.
     */
    override fun runDatabaseTask(): Any? {
        when(kind) {
            27 -> {
                val eventStore = target as EventStore
                // The builder starts with no window, no global metrics, an empty per-source list
                // and an empty namespace; DropMetricsReader fills it as queryCursor walks the
                // rows.
                val builder = DropMetricsBuilder()
                builder.window = null
                builder.logSourceMetrics = ArrayList<Any?>()
                builder.globalMetrics = null
                builder.appNamespace = ""
                val logEventDroppedMap = HashMap<Any?, Any?>()
                val database = eventStore.openDatabase()
                database.beginTransaction()
                try {
                    val cursor = database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", arrayOf<String>())
                    // The reader gets the store, the initially empty map and the builder;
                    // queryCursor passes it the cursor, and the value it returns is cast to
                    // DropMetrics.
                    val rowReader = DropMetricsReader(eventStore, logEventDroppedMap, builder, 4)
                    val result = EventStore.queryCursor(cursor, rowReader) as DropMetrics
                    database.setTransactionSuccessful()
                    return result
                } finally { database.endTransaction() }
            }
            28 -> {
                val eventStore = target as EventStore
                // The cutoff is now minus the TTL. With now at 1,000,000 ms and eventTtlMs at
                // 600,000, the cutoff is 400,000: an event stamped 399,999 expires and one stamped
                // 400,000 is kept.
                val cutoffTimestampMs = eventStore.clock.now() - eventStore.config.eventTtlMs
                val database = eventStore.openDatabase()
                database.beginTransaction()
                try {
                    val argsArray = arrayOf(cutoffTimestampMs.toString())
                    // Counting per transport happens before the delete, so each transport's
                    // expired events are recorded as dropped with MESSAGE_TOO_OLD; a query run
                    // after the delete would find none.
                    val cursor = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", argsArray)
                    try {
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transportName = cursor.getString(1)
                            eventStore.recordDropped(count, DropReason.MESSAGE_TOO_OLD, transportName)
                        }
                    } finally { cursor.close() }

                    // Uses the same argument array as the count query, so it deletes exactly the
                    // rows just counted; the number of deleted rows is the branch's result.
                    val deletedRows = database.delete("events", "timestamp_ms < ?", argsArray)
                    database.setTransactionSuccessful()
                    return deletedRows
                } finally { database.endTransaction() }
            }
            else -> {
                val eventStore = (target as UploadRunner).eventStore
                val database = eventStore.openDatabase()
                database.beginTransaction()
                try {
                    // Clearing the drop counts and stamping last_metrics_upload_ms share one
                    // transaction, so either both take effect or neither does.
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + eventStore.clock.now()).execute()
                    database.setTransactionSuccessful()
                } finally { database.endTransaction() }
                // This branch has no value to report, so callers receive null.
                return null
            }
        }
    }

    /**
     * Kind 2 counts and forwards the reader, kind 3 drains and discards any stray image, and any
     * other kind keeps only settled frames in a small buffer.
     */
    override fun onImageAvailable(reader: ImageSource) {
        when(kind) {
            2 -> {
                val counter = target as ImageCounter
                // pendingCount is raised under the counter's lock before process runs, so the
                // count already includes this frame while it is being processed.
                synchronized(counter.lock) { counter.pendingCount++ }
                counter.process(reader)
            }
            3 -> {
                try {
                    // An IllegalStateException from acquiring is swallowed below; a null image
                    // just means nothing was waiting.
                    val image = reader.acquireLatestImage()
                    CameraLog.debug("CaptureNode", "OnImageAvailableListener: mCurrentRequest ID = null, image.isNull = ${image == null}")
                    if (image != null) {
                        ImageChecks.verify()
                        CameraLog.warn("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: $image")
                        // The image is closed right after logging because no request is waiting to
                        // take it.
                        image.close()
                    }
                } catch (ignored: IllegalStateException) {}
            }
            else -> {
                val collector = target as FrameCollector
                try {
                    val image = reader.acquireLatestImage()
                    // No new image, so there is nothing to store or close.
                    if (image == null) return

                    val buffer = collector.buffer
                    var evicted: Any? = null

                    val info = image.info()
                    // Images whose info is not CaptureImageInfo have no metadata, so they take the
                    // discard branch below.
                    val metadata = if (info is CaptureImageInfo) info.metadata else null

                    // Only frames with settled focus, exposure and white balance are kept.
                    if (metadata == null || (metadata.focusState() != FocusState.LOCKED_FOCUSED && metadata.focusState() != FocusState.PASSIVE_FOCUSED
                            || (metadata.exposureState() != ExposureState.CONVERGED || metadata.whiteBalanceState() != WhiteBalanceState.CONVERGED))) {
                        // Example of a rejected frame: focus PASSIVE_FOCUSED and exposure
                        // CONVERGED, but white balance not CONVERGED, gets closed here.
                        image.close()
                    } else {
                        synchronized(buffer.lock) {
                            // The buffer holds at most three frames. With three already stored,
                            // the oldest is polled out before the new one is added at the front,
                            // so the newest frame always comes first.
                            if (buffer.frames.size >= 3) evicted = buffer.pollOldest()
                            buffer.frames.addFirst(image)
                        }
                        // The evicted frame is closed outside the buffer lock, and only when
                        // buffer.owner is set. Otherwise it is left open.
                        if (buffer.owner != null && evicted != null) (evicted as FrameImage).close()
                    }
                } catch (e: IllegalStateException) {
                    // Acquire failures are logged only when CameraLog enables errors and are
                    // otherwise dropped; no frame is stored in either case.
                    if (CameraLog.isErrorEnabled()) Log.e("CXCP", "Failed to acquire latest image")
                }
            }
        }
    }

    /**
     * Posts a batch as gzipped JSON and turns the outcome into an HttpResult holding the status,
     * an optional redirect URL and the server's next-request wait. transportContext carries the
     * URL, an optional API key and the batch in first, second and third. Failures while connecting
     * or writing become 500 or 400 instead of exceptions, but an IOException raised after the body
     * is sent, for example from getResponseCode, still propagates.
     */
    @Throws(IOException::class)
    fun upload(transportContext: ObjectTriple): HttpResult {
        val backend = target as UploadBackend
        val url = transportContext.first as URL
        val requestTag = TransportLog.tag("CctTransportBackend")
        if (Log.isLoggable(requestTag, Log.INFO)) {
            Log.i(requestTag, String.format("Making request to: %s", url))
        }
        val connection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30 seconds, while the read timeout comes from the
        // backend.
        connection.setConnectTimeout(30000)
        connection.setReadTimeout(backend.readTimeoutMs)
        connection.setDoOutput(true)
        // Redirects are not followed automatically; a 301, 302 or 307 is returned below with its
        // Location so the caller can decide whether to resend.
        connection.setInstanceFollowRedirects(false)
        connection.setRequestMethod("POST")
        connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        // These headers declare a gzipped JSON body, matching the GZIPOutputStream wrapping below,
        // and ask for a gzipped response.
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")

        // The API key header is added only when the second element is non-null.
        val apiKey = transportContext.second as String?
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // Both streams are closed by use, which writes the gzip trailer before the response is
            // read.
            connection.getOutputStream().use { outputStream ->
                GZIPOutputStream(outputStream).use { gzipOutputStream ->
                    val encoder: DataEncoder = backend.encoder
                    val batch = transportContext.third as UploadBatch
                    val writer = BufferedWriter(OutputStreamWriter(gzipOutputStream))
                    val config = encoder.config as JsonEncoderConfig
                    // The writer is built from the encoder's JSON config, so encoder.config must
                    // be a JsonEncoderConfig or the cast throws.
                    val jsonWriter = JsonEncodingWriter(writer, config.objectEncoders, config.valueEncoders, config.fallbackEncoder, config.ignoreNullValues)
                    jsonWriter.write(batch)
                    jsonWriter.finish()
                    // The BufferedWriter is never closed, so this flush is what pushes its
                    // buffered JSON into the gzip stream before use closes that stream.
                    jsonWriter.writer.flush()
                }
            }
        } catch (e: ConnectException) {
            // ConnectException and UnknownHostException are caught before the broader IOException,
            // so reachability failures report 500 and other write or encoding failures report 400.
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return HttpResult(500, null, 0L)
        } catch (e: UnknownHostException) {
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return HttpResult(500, null, 0L)
        } catch (e: EncodingException) {
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return HttpResult(400, null, 0L)
        } catch (e: IOException) {
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return HttpResult(400, null, 0L)
        }
        // Blocks until the server answers, bounded by the read timeout set above.
        val responseCode = connection.getResponseCode()
        val statusTag = TransportLog.tag("CctTransportBackend")
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }
        TransportLog.debug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))
        TransportLog.debug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))
        // Example: a 307 whose Location is set becomes HttpResult(307, that URL, 0).
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            val newUrl = connection.getHeaderField("Location")
            return HttpResult(responseCode, URL(newUrl), 0L)
        }
        // Any other non-200 status, such as 503, returns with no URL and a zero wait, and the body
        // is not read.
        if (responseCode != 200) return HttpResult(responseCode, null, 0L)
        // The body is gunzipped only when the response's Content-Encoding is exactly gzip; the
        // parsed reply supplies nextRequestWaitMillis.
        return connection.getInputStream().use { inputStream ->
            (if ("gzip" == connection.getHeaderField("Content-Encoding")) GZIPInputStream(inputStream) else inputStream).use { stream ->
                HttpResult(responseCode, null, UploadReply.parse(BufferedReader(InputStreamReader(stream))).nextRequestWaitMillis)
            }
        }
    }

    /**
     * Receives the completer of a future being created and returns a label for it. Kinds 0, 4, 6,
     * 7, 8 and 24 each bind the completer differently; any other kind launches a fetch for a
     * CameraPresence.
     */
    override fun dispatch(completer: Completer): Any? {
        when(kind) {
            0 -> {
                val runtime = target as CameraRuntime
                // Shutdown runs in this order: stop the background worker, detach the rotation
                // monitor, then release every registered camera.
                runtime.backgroundWorker.stop()
                // The monitor is touched only if already initialized, so shutdown never creates
                // it.
                if (runtime.rotationMonitor.isInitialized()) {
                    val monitor = runtime.rotationMonitor.getValue() as RotationMonitor
                    synchronized(monitor.lock) {
                        monitor.listener.disable()
                        monitor.callbacks.clear()
                        // Clearing the callbacks and resetting lastRotation to -1 under the
                        // monitor's lock leaves no stale rotation behind.
                        monitor.lastRotation = -1
                    }
                }
                val registry: CameraRegistry = runtime.cameraRegistry
                val resultFuture: ListenableFuture<*> = synchronized(registry.lock) {
                    // With no cameras registered, a pending deinit future is reused, or an
                    // already-done future is returned.
                    if (registry.cameras.isEmpty()) {
                        registry.deinitFuture ?: DoneFutures.EMPTY
                    } else {
                        var deinitFuture = registry.deinitFuture
                        if (deinitFuture == null) {
                            // The kind-4 adapter stores the completer in registry.deinitCompleter.
                            // Because deinitFuture is reused once set, overlapping shutdowns share
                            // one future.
                            deinitFuture = FutureFactory.create(MultiCallbackAdapter(4, registry))
                            registry.deinitFuture = deinitFuture
                        }
                        // Cameras move to releasingCameras before their release starts; when each
                        // camera finishes, its IndexedTask(12) runs on the default executor.
                        registry.releasingCameras.addAll(registry.cameras.values)
                        for (cameraInternal in registry.cameras.values) {
                            val releaseFuture = cameraInternal.release()
                            val onRelease = IndexedTask(12, registry, cameraInternal)
                            releaseFuture.addListener(onRelease, ExecutorSource.defaultExecutor())
                        }
                        // The map is cleared under the same lock, so a second call sees no cameras
                        // and returns the same pending deinit future.
                        registry.cameras.clear()
                        deinitFuture
                    }
                }
                // The shutdown future's completer goes to IndexedTask(5), which runs on the
                // runtime executor once the deinit future completes.
                val onCameraLifespanCompleted = IndexedTask(5, runtime, completer)
                resultFuture.addListener(onCameraLifespanCompleted, runtime.executor)
                return "CameraX shutdownInternal"
            }
            4 -> {
                val registry = target as CameraRegistry
                // Written under the registry lock, the same lock that guards cameras and
                // deinitFuture in kind 0.
                synchronized(registry.lock) { registry.deinitCompleter = completer }
                return "CameraRepository-deinit"
            }
            6 -> {
                val transform = target as ListenableFuture<*>
                // Links the wrapped future's outcome to the new future's completer, passing false
                // and the default executor; the label records the wrapped future.
                FuturePropagation.propagate(false, transform, completer, ExecutorSource.defaultExecutor())
                return "nonCancellationPropagating[$transform]"
            }
            7 -> {
                val settableFuture = target as SettableFutureHolder
                // The completer is kept on the holder so its owner can complete the future later;
                // the label uses the holder's hash code.
                settableFuture.completer = completer
                return "SettableFuture hashCode: ${settableFuture.hashCode()}"
            }
            8 -> {
                val surfaceOutputImpl = target as SurfaceOutput
                // The stored completer is what later completes the surface output's close future.
                surfaceOutputImpl.closeCompleter = completer
                return "SurfaceOutputImpl close future complete"
            }
            24 -> {
                (target as JobHandle).onCompletion(IndexedFunction(11, completer))
                return "Job.asListenableFuture"
            }
            else -> {
                val presence = target as CameraPresence
                // FetchDataBlock is launched in the presence's scope with the completer, so the
                // future is completed from that coroutine.
                Launcher.launch(presence.scope, null, FetchDataBlock(presence, completer, null), 3)
                return "FetchData for PipeCameraPresence0"
            }
        }
    }

    /**
     * Kinds 14, 15 and 16 ignore the task; only the scanner branch receives it.
     */
    override fun onComplete(task: TaskHandle) {
        when(kind) {
            14 -> WakefulIntents.complete(target as Intent)
            // Completes the holder's task with a null result.
            15 -> { (target as TaskHolder).task.setResult(null) }
            // Passing false cancels without interrupting a run already in progress.
            16 -> { (target as ScheduledFuture<*>).cancel(false) }
            else -> MobileScanner.closeScanner(target as BarcodeScanner, task)
        }
    }

    override fun onFrameworkResponse(isEventHandled: Boolean) {
        KeyChannelResponder.respond(target as KeyboardManager.Responder.OnKeyEventHandledCallback, isEventHandled)
    }

    /**
     * Every branch either answers result directly or hands it to a worker thread it starts.
     * Argument checks run on the calling thread, so invalid input is rejected before any thread
     * starts.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val activity = target as MainActivity
        if (call.method == null) {
            result.notImplemented()
            return
        }
        when(call.method) {
            "installApk" -> {
                val filePath = call.argument<String>("filePath")
                val expectedSha256 = call.argument<String>("expectedSha256")
                // expectedSha256 is optional here and is passed to the worker as it is, even when
                // null.
                if (filePath.isNullOrEmpty()) {
                    result.error("INVALID_PATH", "File path must not be null or empty", null)
                    return
                }
                val file = File(filePath)
                if (!file.exists()) {
                    result.error("FILE_NOT_FOUND", "APK file does not exist at $filePath", null)
                    return
                }
                val installThread = Thread(ScannerCallbackTask(file, activity, expectedSha256, result, 0), "KskApkInstaller")
                installThread.start()
            }
            "installRalnoTra" -> {
                val filePath = call.argument<String>("filePath")
                val expectedSha256 = call.argument<String>("expectedSha256")
                val expectedSignature = call.argument<String>("expectedSignature")
                // Defaults are gzipped true, version code 0 and version name 1.0.0; a missing
                // version code therefore fails the check below.
                val isGzipped = call.argument<Boolean>("isGzipped") ?: true
                val targetVersionCode = call.argument<Int>("targetVersionCode") ?: 0
                val targetVersionName = call.argument<String>("targetVersionName") ?: "1.0.0"
                if (filePath.isNullOrEmpty() || targetVersionCode <= 0) {
                    result.error("INVALID_ARGS", "Missing filePath or targetVersionCode", null)
                    return
                }
                // Only the trimmed length is checked: 64 characters, the hex length of a SHA-256
                // digest, passes, while a blank or 63-character value is rejected before the file
                // is looked up.
                if (expectedSha256 == null || expectedSha256.isBlank() || expectedSha256.trim().length != 64) {
                    result.error("SECURITY_VIOLATION", "Valid 64-char SHA-256 is mandatory for core patch", null)
                    return
                }
                val file = File(filePath)
                if (!file.exists()) {
                    result.error("FILE_NOT_FOUND", "Core patch file does not exist at $filePath", null)
                    return
                }
                val patchThread = Thread(RalnoTraInstaller(file, activity, targetVersionCode, isGzipped, expectedSha256, expectedSignature, targetVersionName, result), "KskRalnoTraInstaller")
                patchThread.start()
            }
            "confirmPatchBootSuccess" -> {
                try {
                    val prefs = activity.getSharedPreferences("ksk_core_patch_prefs", android.content.Context.MODE_PRIVATE)
                    // A patch_version_code of 0 means no patch is recorded, so nothing changes,
                    // yet success(true) is still sent.
                    val latestVersionCode = prefs.getInt("patch_version_code", 0)
                    if (latestVersionCode > 0) {
                        // Marks the boot as verified, resets the attempt counter and removes the
                        // prev_verified_patch entries; apply writes them asynchronously.
                        prefs.edit()
                            .putString("boot_status", "verified")
                            .putInt("boot_attempts", 0)
                            .remove("prev_verified_patch_code")
                            .remove("prev_verified_patch_name")
                            .remove("prev_verified_patch_path")
                            .remove("prev_verified_patch_sha256")
                            .apply()

                        // Patch cleanup runs on a background thread
                        Thread(ActivityJob(activity, latestVersionCode, 1), "KskPatchCleanup").start()
                    }
                    result.success(true)
                } catch (e: Exception) {
                    result.error("CONFIRM_ERROR", e.localizedMessage, null)
                }
            }
            "restartAppForRalnoTra" -> {
                // Reply first, then restart after a short delay
                result.success(true)
                // Posting on the decor view runs IndexedRunnable(11) on the UI thread 120 ms after
                // the reply is sent.
                val delayRunnable = IndexedRunnable(11, activity)
                activity.window.decorView.postDelayed(delayRunnable, 120)
            }
            "getAppVersion" -> {
                try {
                    val appVersionPair = RalnoTraManager.getAppVersion(activity)
                    val baseVersionName = appVersionPair.first
                    val baseVersionCode = appVersionPair.second
                    var finalVersionCode = baseVersionCode
                    var finalVersionName = baseVersionName
                    var isCorePatched = false
                    var patchedVersionCode = 0L
                    val prefs = activity.getSharedPreferences("ksk_core_patch_prefs", android.content.Context.MODE_PRIVATE)
                    // Version values stored in prefs count only when findValidPatch returns a
                    // file.
                    val patchFile = RalnoTraManager.findValidPatch(activity, isBootSequence = false)
                    if (patchFile != null) {
                        patchedVersionCode = prefs.getInt("patch_version_code", 0).toLong()
                        val patchVersionName = prefs.getString("patch_version_name", null)
                        // The patch wins only with a higher code. Base 10 with patch 12 reports 12
                        // and isCorePatched true; patch 10 keeps 10 and false, though
                        // patchedVersionCode still reports 10. A blank patch name keeps the base
                        // name.
                        if (patchedVersionCode > baseVersionCode) {
                            finalVersionCode = patchedVersionCode
                            if (!patchVersionName.isNullOrBlank()) {
                                finalVersionName = patchVersionName
                            }
                            isCorePatched = true
                        }
                    }

                    // Just-updated label reporting logic
                    val justUpdatedLabel = prefs.getString("just_updated_label", null)
                    // The label is removed once read, so only the first call after it is set
                    // reports it.
                    if (!justUpdatedLabel.isNullOrBlank()) {
                        // Clear label from prefs once it has been read
                        prefs.edit().remove("just_updated_label").apply()
                    }

                    // Blacklist Reporting
                    val blacklistedCode = prefs.getInt("blacklisted_patch_code", 0)

                    // patchedVersionCode is a Long and blacklistedPatchCode an Int; justUpdatedTo
                    // falls back to an empty string when no label was stored.
                    result.success(mapOf(
                        "versionName" to finalVersionName,
                        "versionCode" to finalVersionCode,
                        "baseApkVersionCode" to baseVersionCode,
                        "patchedVersionCode" to patchedVersionCode,
                        "isCorePatched" to isCorePatched,
                        "abi" to RalnoTraManager.getAbi(activity),
                        "justUpdatedTo" to (justUpdatedLabel ?: ""),
                        "blacklistedPatchCode" to blacklistedCode,
                        "engineRevision" to "31c4875c7aa0079ae11a4850e2d06bd83d001960"
                    ))
                } catch (e: Exception) {
                    result.error("VERSION_ERROR", e.localizedMessage, null)
                }
            }
            "canRequestPackageInstalls" -> {
                // Before Android O there is no per-app install permission to query, so true is
                // reported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    result.success(activity.packageManager.canRequestPackageInstalls())
                } else {
                    result.success(true)
                }
            }
            "openInstallPermissionSettings" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                        // The package URI opens this app's own entry in the unknown-sources
                        // settings screen.
                        intent.data = Uri.parse("package:${activity.packageName}")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("PERMISSION_SETTINGS_ERROR", e.localizedMessage, null)
                    }
                } else {
                    result.success(true)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * target must be an array of classes; the result is true when view is an instance of any of
     * them.
     */
    override fun run(view: View): Boolean { return ViewUtils.isInstanceOfAny(target as Array<Class<*>>, view) }

    override fun setZoom(zoomRatio: Float): Boolean { return MobileScannerHandler.setZoom(target as MobileScannerHandler, zoomRatio) }

    /**
     * Successful tasks, and failures whose message lacks FID_ALREADY_USED:, pass through
     * unchanged.
     */
    override fun then(task: TaskHandle): Any? {
        val tokenFetch = target as TokenFetch
        if (task.isSuccessful()) return task
        val asyncException = task.getError()
        if (asyncException == null || TextUtils.isEmpty(asyncException.message) || !asyncException.message!!.contains("FID_ALREADY_USED:")) return task

        Log.w("FirebaseMessaging", "FID_ALREADY_USED Detected. Retrying with FID cache clearing!")

        // Clear the cached installation data, then retry
        val installationsClient = tokenFetch.installationsApi as InstallationsClient
        installationsClient.idStore.dataFile().delete()
        // The task from requestTask replaces the failed one, so the continuation chain goes on
        // with the retry's outcome.
        return tokenFetch.requestTask()
    }

    override fun map(value: Any?): Void? {
        // target must be a VoidFunction; its result is cast to Void?, so this mapper only ever
        // yields null.
        return (target as VoidFunction).invoke(value) as Void?
    }
}
