package app.flow

import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive

class CatchingFlow(
    val upstream: Flow<Any?>,
    val onFailure: suspend FlowCollector<Any?>.(Throwable) -> Unit
) : Flow<Any?> {

    override suspend fun collect(collector: FlowCollector<Any?>) {
        // A non-null throwable goes to onFailure, which can emit on the same collector.
        val throwable = catchCollect(upstream, collector)
        if (throwable != null) {
            collector.onFailure(throwable)
        }
    }
}

/**
 * Collects flow into collector and returns the flow's own failure, or null when it completes. A
 * failure thrown downstream, or the cancellation of this coroutine, is rethrown instead.
 */
suspend fun catchCollect(flow: Flow<Any?>, collector: FlowCollector<Any?>): Throwable? {
    val thrown = Ref.ObjectRef<Any?>()
    try {
        flow.collect(TransformingCollector(collector, thrown))
    } catch (e: Throwable) {
        if (thrown.element != null || (e is CancellationException && !currentCoroutineContext().isActive)) throw e
        return e
    }
    return null
}
