/*
 * Collects small flows with runBlocking to check three operators. ProxyFlow filters out repeats,
 * ConditionalCollector drops leading matches, and CatchingFlow handles upstream and downstream
 * failures. through wraps the collector of a flow in a given FlowCollector, so a collector class
 * can be tested on its own.
 */
package app.flow

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Test

class FlowOperatorsTest {
    private fun <T> Flow<T>.through(wrap: (FlowCollector<Any?>) -> FlowCollector<Any?>): Flow<Any?> =
        flow { this@through.collect(wrap(this)) }

    @Test
    fun proxyFlowPassesOnlyChangesAndAFirstNull() = runBlocking {
        // From null, null, 1, 1, 2, 1, only the first null and each value that differs from the
        // one before pass, giving null, 1, 2, 1.
        assertEquals(listOf(null, 1, 2, 1), ProxyFlow(flowOf(null, null, 1, 1, 2, 1)).toList())
    }

    @Test
    fun conditionalCollectorDropsOnlyTheLeadingMatches() = runBlocking {
        // The predicate matches 1 and 2, which are dropped; once 5 fails it, later values pass
        // even though 1 matches again.
        val passed = flowOf(1, 2, 5, 1, 7).through { ConditionalCollector(Ref.BooleanRef(), it, { v -> (v as Int) < 3 }) }.toList()
        assertEquals(listOf(5, 1, 7), passed)
    }

    @Test
    fun catchingFlowEmitsAFallbackForAnUpstreamFailure() = runBlocking {
        val upstream = flow { emit(1); throw IllegalStateException("offline") }
        // The value emitted before the failure is kept, and the handler's emission follows it with
        // the exception's message.
        val result = CatchingFlow(upstream) { emit("fallback: " + it.message) }.toList()
        assertEquals(listOf(1, "fallback: offline"), result)
    }

    @Test
    fun catchingFlowRethrowsADownstreamFailureAndKeepsIt() = runBlocking {
        val thrown = Ref.ObjectRef<Any?>()
        val failure = IllegalArgumentException("collector failed")
        try {
            // A failure in the downstream collector must not trigger the fallback:
            // TransformingCollector is expected to store that same exception in thrown and let it
            // propagate.
            CatchingFlow(flowOf(1, 2)) { emit("caught") }.through { TransformingCollector(it, thrown) }.collect { throw failure }
            fail("the collector's failure was swallowed")
        } catch (e: IllegalArgumentException) {
            assertSame(failure, e)
        }
        assertSame(failure, thrown.element)
    }
}
