/*
 * Wraps source so each collection skips values equal to the previous one.
 */
package app.flow

import app.flow.internal.UNSET
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProxyFlow(val source: Flow<Any?>) : Flow<Any?> {

    override suspend fun collect(collector: FlowCollector<Any?>) {
        val previous = Ref.ObjectRef<Any?>()
        // Created per collect call, so collectors never share state.
        previous.element = UNSET
        source.collect(TransformingCollector(this, previous, collector))
    }
}
