package app.callback

import activity.result.ResultDispatchTask
import android.app.Instrumentation
import android.content.Context
import android.content.IntentSender
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.params.DynamicRangeProfiles
import android.media.EncoderProfiles
import android.os.HandlerThread
import android.util.Size
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import app.camerainfo.CameraMetadataFormatter
import app.camerainfo.ValueFormatter
import app.ralnotra.ScannerCallbackTask
import camera2.CameraMetadataImpl
import cameracompat.CameraEvent
import cameracore.ActivityResultOwner
import cameracore.DynamicRangeProfile
import cameraimpl.AudioProfileInfo
import cameraimpl.ResultEntry
import capture.CaptureCallbackWrapper
import callbacks.ResultHandler
import channels.PendingResult
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture
import components.ActivityRegistry
import coroutines.JobHandle
import core.CameraHandle
import core.CameraRegistry
import dev.steenbakker.mobile_scanner.BarcodeHandler
import imageinfo.CaptureImageInfo
import imageinfo.CaptureMetadata
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.TotalCaptureResultBuilder
import pipe.CameraPresence
import pipe.FrameCollector
import pipeline.EventMapper
import platform.compat.ApiCompat
import processing.SettableFutureHolder
import processing.SurfaceOutput
import resolve.Completer
import results.ResultCallback
import results.ResultRegistry
import util.FutureFactory
import vn.ksk.ksk_intake.Reply

/** Activity results, camera compatibility helpers and the camera callbacks of MultiCallbackAdapter. */
@RunWith(RobolectricTestRunner::class)
class CameraPiecesTest {
    private val seen = ArrayList<Any?>()

    private fun registry(callback: ResultCallback<Any?>?) = ActivityRegistry().apply {
        keysByRequestCode[5] = "pick"
        callbacksByKey["pick"] = ResultRegistry.Entry(callback)
        launchedKeys.add("pick")
    }

    @Test
    fun resultsReachTheListenerOrTheCallbackOncePerLaunch() {
        ResultDispatchTask(7, 0, ActivityResultOwner { code, payload -> seen.add(code to payload) }, "photo").run()
        assertEquals(listOf(7 to "photo"), seen)

        val registry = registry { seen.add(it) }
        ResultDispatchTask(5, 1, registry, ResultEntry("first")).run()
        ResultDispatchTask(5, 1, registry, ResultEntry("second")).run()
        ResultDispatchTask(9, 1, registry, ResultEntry("unknown")).run()
        assertEquals(listOf(7 to "photo", "first"), seen)

        val stopped = registry(null).apply { pendingResults["pick"] = "raw" }
        ResultDispatchTask(5, 1, stopped, ResultEntry("parsed")).run()
        assertEquals("parsed", stopped.parsedResults["pick"])
        assertFalse("pick" in stopped.pendingResults)
    }

    @Test
    fun aSendIntentFailureArrivesAsACancelledResult() {
        ResultDispatchTask(5, 2, registry { seen.add(it) }, IntentSender.SendIntentException("gone")).run()
        val result = seen.single() as Instrumentation.ActivityResult
        assertEquals(0, result.resultCode)
        assertEquals("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST", result.resultData.action)
    }

    @Test
    fun cameraEventsAreMappedForTheCallback() {
        ResultDispatchTask({ event, variant -> seen.add(event to variant) }, EventMapper, CameraEvent("0", 1), 4).run()
        assertEquals(listOf("ERROR_CAMERA_IN_USE" to 4), seen)
    }

    @Test
    fun apiCompatReadsProfilesAndRegistersBackCallbacks() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val metadata = CameraMetadataImpl(characteristics)
        assertNull(ApiCompat.findTenBitProfile(metadata))
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
        shadow.set(CameraCharacteristics.REQUEST_RECOMMENDED_TEN_BIT_DYNAMIC_RANGE_PROFILE, DynamicRangeProfiles.HDR10)
        assertEquals(DynamicRangeProfile.HDR10_10_BIT, ApiCompat.findTenBitProfile(metadata))
        shadow.set(CameraCharacteristics.REQUEST_RECOMMENDED_TEN_BIT_DYNAMIC_RANGE_PROFILE, DynamicRangeProfiles.STANDARD)
        assertNull(ApiCompat.findTenBitProfile(metadata))

        val audio = EncoderProfiles.AudioProfile::class.java.getDeclaredConstructor(Int::class.java, Int::class.java,
            Int::class.java, Int::class.java, Int::class.java).apply { isAccessible = true }.newInstance(3, 2, 48000, 128000, 1)
        val profiles = EncoderProfiles::class.java.getDeclaredConstructor(Int::class.java, Int::class.java,
            Array<EncoderProfiles.VideoProfile>::class.java, Array<EncoderProfiles.AudioProfile>::class.java)
            .apply { isAccessible = true }.newInstance(30, 2, arrayOf<EncoderProfiles.VideoProfile>(), arrayOf(audio))
        val info = ApiCompat.toMediaProfiles(profiles)
        assertEquals(30, info.defaultDurationSeconds)
        assertEquals(listOf(AudioProfileInfo(3, audio.mediaType, 128000, 48000, 2, 1)), info.audioProfiles)

        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        assertSame(activity.onBackInvokedDispatcher, ApiCompat.getBackInvokedDispatcher(activity))
        val dispatcher = object : OnBackInvokedDispatcher {
            override fun registerOnBackInvokedCallback(priority: Int, callback: OnBackInvokedCallback) { seen.add(priority to callback) }
            override fun unregisterOnBackInvokedCallback(callback: OnBackInvokedCallback) { seen.remove(0 to callback) }
        }
        val callback = OnBackInvokedCallback {}
        ApiCompat.registerBackCallback(dispatcher, callback)
        assertEquals(listOf(0 to callback), seen)
        ApiCompat.unregisterBackCallback(dispatcher, callback)
        assertTrue(seen.isEmpty())
    }

    @Test
    fun metadataSectionIsSortedPaddedAndFormatsArrays() {
        val sb = StringBuilder()
        CameraMetadataFormatter.appendMapSection(sb, "Empty", emptyMap<Any, Any>())
        CameraMetadataFormatter.appendMapSection(sb, "Stream", mapOf("b.sizes" to arrayOf(Size(4, 3), null), "a.level" to 3))
        assertEquals("Empty: (None)\nStream\n  ${"a.level".padEnd(50)} 3\n  ${"b.sizes".padEnd(50)} [4x3, null]\n", sb.toString())
        assertEquals("[1, 2]", ValueFormatter(2)(intArrayOf(1, 2)))
    }

    @Test
    fun scannerCallbackTasksReplyErrorsAndForwardCaptures() {
        val replies = List(3) { Reply() }
        ScannerCallbackTask(PendingResult(replies[0]), "CODE", "message", "details", 1).run()
        ScannerCallbackTask(BarcodeHandler(replies[1]), "CODE", "message", "details", 2).run()
        ScannerCallbackTask(ResultHandler(replies[2]), "CODE", "message", "details", 3).run()
        replies.forEach { assertEquals(listOf("CODE", "message", "details"), listOf(it.code, it.message, it.details)) }

        val callback = object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) { seen.add(result) }
            override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) { seen.add(failure) }
        }
        val session = Shadow.newInstanceOf(CameraCaptureSessionImpl::class.java)
        val request = Shadow.newInstanceOf(CaptureRequest::class.java)
        val result = TotalCaptureResultBuilder.newBuilder().build()
        val failure = Shadow.newInstanceOf(CaptureFailure::class.java)
        ScannerCallbackTask(CaptureCallbackWrapper(callback), session, request, result, 4).run()
        ScannerCallbackTask(CaptureCallbackWrapper(callback), session, request, failure, 5).run()
        assertEquals(listOf(result, failure), seen)
    }

    private class Frame(val info: Any?) : FrameImage {
        var closed = false
        override fun info() = info
        override fun close() { closed = true }
    }

    private fun settled(af: Int, ae: Int = CaptureResult.CONTROL_AE_STATE_CONVERGED) = Frame(CaptureImageInfo(CaptureMetadata(
        TotalCaptureResultBuilder.newBuilder().set(CaptureResult.CONTROL_AF_STATE, af).set(CaptureResult.CONTROL_AE_STATE, ae)
            .set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED).build())))

    @Test
    fun imagesAreCountedDiscardedOrKeptWhenSettled() {
        val counter = ImageCounter { seen.add(it) }
        val frame = Frame(null)
        MultiCallbackAdapter(2, counter).onImageAvailable { frame }
        assertEquals(listOf(frame), seen)
        assertEquals(0, counter.pendingCount)

        val stray = Frame(null)
        MultiCallbackAdapter(3, null).onImageAvailable { stray }
        assertTrue(stray.closed)

        val collector = FrameCollector(owner = this)
        val keep = MultiCallbackAdapter(1, collector)
        val unsettled = settled(CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN)
        keep.onImageAvailable { unsettled }
        val frames = listOf(settled(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED), settled(CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED),
            settled(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED), settled(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED))
        val searching = settled(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_SEARCHING)
        (frames + searching).forEach { image -> keep.onImageAvailable { image } }
        assertTrue(unsettled.closed && searching.closed)
        assertEquals(frames.drop(1).reversed(), collector.buffer.frames.toList())
        assertTrue(frames[0].closed)
    }

    @Test
    fun shutdownReleasesEveryCameraBeforeItCompletes() {
        val context = RuntimeEnvironment.getApplication()
        val releases = ArrayList<Runnable>()
        val registry = CameraRegistry()
        listOf("0", "1").forEach { id -> registry.cameras[id] = CameraHandle({ seen.add(id) }, releases::add) }
        val monitor = LazyValue { RotationMonitor(context) }
        (monitor.getValue() as RotationMonitor).apply { lastRotation = 1; callbacks[{ _: Int -> }] = MoreExecutors.directExecutor() }
        val worker = HandlerThread("worker").apply { start() }
        val runtime = CameraRuntime(registry, MoreExecutors.directExecutor(), BackgroundWorker(worker), monitor)

        val shutdown = FutureFactory.create(MultiCallbackAdapter(0, runtime))
        assertTrue(registry.cameras.isEmpty())
        assertEquals(2, registry.releasingCameras.size)
        releases[0].run()
        assertFalse(shutdown.isDone)
        releases[1].run()
        assertTrue(shutdown.isDone)
        assertEquals(listOf("0", "1"), seen)
        assertEquals(-1, (monitor.getValue() as RotationMonitor).lastRotation)
        assertTrue((monitor.getValue() as RotationMonitor).callbacks.isEmpty())
        worker.join(10_000)
        assertFalse(worker.isAlive)

        val again = Completer(SettableFuture.create())
        assertEquals("CameraX shutdownInternal", MultiCallbackAdapter(0, runtime).dispatch(again))
        assertTrue(again.future.isDone)
    }

    @Test
    fun completersAreStoredPropagatedOrCompletedFromAJob() {
        val completer = Completer(SettableFuture.create())
        val registry = CameraRegistry()
        val holder = SettableFutureHolder()
        val surface = SurfaceOutput()
        assertEquals("CameraRepository-deinit", MultiCallbackAdapter(4, registry).dispatch(completer))
        assertEquals("SettableFuture hashCode: ${holder.hashCode()}", MultiCallbackAdapter(7, holder).dispatch(completer))
        assertEquals("SurfaceOutputImpl close future complete", MultiCallbackAdapter(8, surface).dispatch(completer))
        assertTrue(registry.deinitCompleter === completer && holder.completer === completer && surface.closeCompleter === completer)

        val input = SettableFuture.create<Any?>()
        val propagated = FutureFactory.create(MultiCallbackAdapter(6, input))
        propagated.cancel(true)
        assertFalse(input.isCancelled)
        val failing = SettableFuture.create<Any?>()
        val failed = FutureFactory.create(MultiCallbackAdapter(6, failing))
        failing.setException(IllegalStateException("no camera"))
        assertEquals("no camera", runCatching { failed.get() }.exceptionOrNull()!!.cause!!.message)

        val job = Job()
        val fromJob = FutureFactory.create(MultiCallbackAdapter(24, JobHandle(job)))
        assertFalse(fromJob.isDone)
        job.complete()
        assertEquals(Unit, fromJob.get())
        val cancelled = Job()
        val fromCancelled = FutureFactory.create(MultiCallbackAdapter(24, JobHandle(cancelled)))
        cancelled.cancel()
        assertTrue(fromCancelled.isCancelled)
    }

    @Test
    fun cameraPresenceIsFetchedInItsScope() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val completer = Completer(SettableFuture.create())
        val presence = CameraPresence(CoroutineScope(Dispatchers.Unconfined), manager)
        assertEquals("FetchData for PipeCameraPresence0", MultiCallbackAdapter(30, presence).dispatch(completer))
        assertEquals(listOf("0"), completer.future.get())
    }
}
