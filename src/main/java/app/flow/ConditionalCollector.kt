package app.flow

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class ConditionalCollector(
    val result: Ref.BooleanRef,
    val reader: FlowCollector<Any?>,
    val writer: suspend (Any?) -> Boolean,
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        // Once a value has failed the predicate, everything passes through
        if (result.element) {
            reader.emit(value)
            return
        }
        // Values for which writer returns true are dropped; the first false flips result and is
        // emitted.
        if (writer(value) as Boolean) {
            return
        }
        result.element = true
        reader.emit(value)
    }
}
