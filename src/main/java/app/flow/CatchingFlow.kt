package app.flow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CatchingFlow(
    val state: Flow<Any?>,
    val result: suspend FlowCollector<Any?>.(Throwable) -> Unit
) : Flow<Any?> {

    override suspend fun collect(collector: FlowCollector<Any?>) {
        // A non-null throwable goes to the result handler, which can emit on the same collector.
        val throwable = catchCollect(state, collector)
        if (throwable != null) {
            collector.result(throwable)
        }
    }
}
