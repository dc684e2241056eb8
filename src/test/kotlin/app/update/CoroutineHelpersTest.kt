/*
 * Exercises the coroutine helpers of app.update through what they observably return: producer
 * close hooks, undispatched starts, context element arithmetic, bridges between deferreds, futures
 * and tasks, enum and delegate lookup, and the segment factories. The visibility suppression lets
 * the tests call internal kotlinx.coroutines members such as ScopeCoroutine directly. Several
 * checks start a coroutine by hand with the Completion continuation, which records whatever result
 * it is resumed with, so a test can read the outcome after resuming a suspension from outside.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.update

import coroutines.segments.SegmentFactoryFunction
import coroutines.segments.SegmentFactoryReference
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import tasks.CompletableTask

@OptIn(ExperimentalCoroutinesApi::class)
class CoroutineHelpersTest {

    /**
     * Bare continuation used as the completion of hand-started coroutines; its context is passed
     * in so a test can supply elements, such as a CoroutineName, that the started block then
     * reads.
     */
    private class Completion(override val context: kotlin.coroutines.CoroutineContext = EmptyCoroutineContext) : Continuation<Any?> {
        /**
         * Null until the coroutine finishes, then the success or failure it finished with.
         */
        var result: Result<Any?>? = null
        override fun resumeWith(result: Result<Any?>) { this.result = result }
    }

    @Test
    fun awaitClose2RunsItsBlockOnCloseOrCancelAndOnlyInTheProducer() = runBlocking {
        // Counts the runs of both producers' close blocks across the two halves of the test.
        var ran = 0
        val values = produce {
            send(1)
            // Closing from a separately launched child lets awaitClose2 be reached and suspend
            // first; the close then wakes it so its block runs.
            launch { channel.close() }
            awaitClose2 { ran++ }
        }
        // toList drains until the channel is closed, so this also shows the producer closed after
        // sending 1.
        assertEquals(listOf(1), values.toList())
        // Lets the producer finish its close block before the count is read.
        yield()
        assertEquals(1, ran)

        lateinit var scope: ProducerScope<Int>
        // Keeps the producer's scope so awaitClose2 can then be called on it from outside the
        // producer coroutine.
        val waiting = produce<Int> { scope = this; awaitClose2 { ran++ } }
        yield()
        // Calling awaitClose2 from the test coroutine rather than from inside the producer is
        // expected to fail with IllegalStateException.
        assertTrue(runCatching { scope.awaitClose2 {} }.exceptionOrNull() is IllegalStateException)
        // Cancelling, not closing, the second producer must also run its block, bringing the count
        // to 2.
        waiting.cancel()
        yield()
        assertEquals(2, ran)
    }

    @Test
    fun undispatchedStartsRunOnTheCallingThread() {
        val thread = Thread.currentThread()
        // Gives "here" only when the body runs on the thread that started it, so no dispatch took
        // place.
        val value: suspend (Unit) -> Any? = { if (Thread.currentThread() === thread) "here" else "elsewhere" }
        assertEquals("here", startUndispatched(value, Unit, Completion()))
        val failing: suspend (Unit) -> Any? = { throw IOException("broken") }
        // A block that throws before suspending propagates the exception straight out of
        // startUndispatched.
        assertEquals("broken", runCatching { startUndispatched(failing, Unit, Completion()) }.exceptionOrNull()!!.message)

        var resume: Continuation<Any?>? = null
        // Reads the name from the completion's context, then suspends and keeps its continuation
        // so the test can resume it later.
        val suspending: suspend (Unit) -> Any? = { currentCoroutineContext()[CoroutineName]!!.name + suspendCoroutine<Any?> { resume = it } }
        val completion = Completion(CoroutineName("named "))
        // When the block suspends, startUndispatched returns the COROUTINE_SUSPENDED marker and
        // the result arrives later through the completion.
        assertSame(COROUTINE_SUSPENDED, startUndispatched(suspending, Unit, completion))
        resume!!.resume("later")
        // "named " from the context plus "later" from the resume gives "named later" in the
        // completion.
        assertEquals("named later", completion.result!!.getOrNull())

        // runUndispatched gets a ScopeCoroutine as both scope and receiver; a value produced
        // without suspending comes back directly.
        val scope = ScopeCoroutine(EmptyCoroutineContext, Completion())
        assertEquals(42, runUndispatched(scope, false, scope) { 42 })
        val failed = ScopeCoroutine(EmptyCoroutineContext, Completion())
        assertEquals("x", runCatching { runUndispatched(failed, false, failed) { throw IOException("x") } }.exceptionOrNull()!!.message)
        val pending = ScopeCoroutine(EmptyCoroutineContext, Completion())
        // A block that never resumes yields the suspension marker instead of blocking.
        assertSame(COROUTINE_SUSPENDED, runUndispatched(pending, false, pending) { suspendCoroutine<Any?> {} })

        val plain = Completion()
        // With no ContinuationInterceptor in its context, intercepted returns the continuation
        // itself.
        assertSame(plain, plain.intercepted())
        runBlocking {
            // Inside runBlocking the context carries a dispatcher, so intercepted must return a
            // different, wrapping continuation.
            suspendCoroutineUninterceptedOrReturn<Unit> { c ->
                @Suppress("UNCHECKED_CAST")
                assertNotSame(c, (c as Continuation<Any?>).intercepted())
            }
        }
    }

    @Test
    fun contextElementHelpers() {
        val name = CoroutineName("a")
        // getElement gives the element itself for its own key and null for any other key.
        assertSame(name, name.getElement(CoroutineName))
        assertNull(name.getElement(Job))
        // Removing its own key leaves the empty context; removing another key leaves the element
        // as it was.
        assertSame(EmptyCoroutineContext, name.minusElement(CoroutineName))
        assertSame(name, name.minusElement(Job))
        // Adding the empty context changes nothing; adding CoroutineName "b" replaces "a" under
        // the same key, while the dispatcher lands under ContinuationInterceptor.
        assertSame(name, name.plusContext(EmptyCoroutineContext))
        val combined = name.plusContext(CoroutineName("b") + Dispatchers.IO)
        assertEquals("b", combined[CoroutineName]!!.name)
        assertSame(Dispatchers.IO, combined[ContinuationInterceptor])
    }

    @Test
    fun deferredsAndTasksCompleteEachOther() {
        val deferred = CompletableDeferred<Int>()
        // The future mirrors the deferred: not done until the deferred completes, then get returns
        // 5.
        val future = deferred.asListenableFuture()
        assertFalse(future.isDone)
        deferred.complete(5)
        assertEquals(5, future.get())
        val failed = CompletableDeferred<Int>().apply { completeExceptionally(IOException("down")) }.asListenableFuture()
        // A failed deferred surfaces through get as an ExecutionException whose cause is the
        // original IOException.
        assertTrue(runCatching { failed.get() }.exceptionOrNull().let { it is ExecutionException && it.cause is IOException })
        // Cancelling the deferred leaves the future cancelled.
        assertTrue(CompletableDeferred<Int>().apply { cancel() }.asListenableFuture().isCancelled)

        val task = CompletableTask()
        val destination = CompletableDeferred<Any?>()
        // pipeTo forwards the task's later result into the deferred; nothing arrives before
        // setResult.
        task.pipeTo(destination)
        assertFalse(destination.isCompleted)
        task.setResult("value")
        assertEquals("value", destination.getCompleted())
        val failing = CompletableTask().apply { setException(IOException("lost")) }
        val failedDestination = CompletableDeferred<Any?>()
        // A task that failed before pipeTo is still forwarded, as an exceptional completion with
        // the same message.
        failing.pipeTo(failedDestination)
        assertEquals("lost", failedDestination.getCompletionExceptionOrNull()!!.message)
    }

    @Test
    fun enumEntriesDelegatesAndSharedInstances() {
        // enumEntries over the values array must list the constants in the same order as the
        // built-in entries.
        assertEquals(TimeUnit.entries.toList(), enumEntries(TimeUnit.values()).toList())
        val holder = DelegateHolder(mapOf(String::class to "served"))
        // resolveDelegate follows nested Delegate wrappers down to the holder and looks the value
        // up by class; an empty Delegate resolves to null.
        assertEquals("served", resolveDelegate(Delegate(Delegate(holder)), String::class))
        assertNull(resolveDelegate(Delegate(), String::class))
        // The same key and class give the same instance back; reusing the key with another class
        // fails with IllegalStateException.
        val shared = getSharedInstance("helpers-test", String::class)
        assertSame(shared, getSharedInstance("helpers-test", String::class))
        assertTrue(runCatching { getSharedInstance("helpers-test", Int::class) }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun segmentFactoriesLinkAFreshSegmentToThePreviousOne() {
        // A factory builds a segment from an id and its predecessor; null starts the chain.
        val first = SegmentFactoryFunction.INSTANCE(0, null)
        val second = SegmentFactoryReference.INSTANCE(1, first)
        assertSame(first, second.prev)
        assertEquals(1L, second.id)
        // Two calls with equal arguments give distinct segments.
        assertNotSame(second, SegmentFactoryFunction.INSTANCE(1, first))
        // The reference form exposes the name of the function it refers to.
        assertEquals("createSegment", SegmentFactoryReference.INSTANCE.name)
    }
}
