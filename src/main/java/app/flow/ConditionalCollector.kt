package app.flow

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class ConditionalCollector(
    val result: Ref.BooleanRef,
    val downstream: FlowCollector<Any?>,
    val predicate: suspend (Any?) -> Boolean,
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        // Once a value has failed the predicate, everything passes through
        if (result.element) {
            downstream.emit(value)
            return
        }
        // Values for which predicate returns true are dropped; the first false flips result and is
        // emitted.
        if (predicate(value)) {
            return
        }
        result.element = true
        downstream.emit(value)
    }
}
