/*
 * Provides one collector whose emit works in one of three ways, picked by the constructor: drop
 * repeats for ProxyFlow, record downstream failures for catchCollect, or pass values to a
 * ProxyCollector listener.
 */
package app.flow

import androidx.work.impl.constraints.ConstraintsState as TrackingEvent
import androidx.work.impl.constraints.OnConstraintsStateChangedListener as ProxyCollector
import androidx.work.impl.model.WorkSpec as FlowTarget
import app.flow.internal.UNSET
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class TransformingCollector : FlowCollector<Any?> {
    /**
     * Chosen by the constructor; decides how emit casts receiver and target.
     */
    val mode: Int
    val receiver: Any?
    val target: Any?

    constructor(receiver: ProxyCollector, target: FlowTarget) {
        mode = 2
        this.receiver = receiver
        this.target = target
    }

    constructor(owner: ProxyFlow, previous: Ref.ObjectRef<Any?>, downstream: FlowCollector<Any?>) {
        mode = 0
        receiver = previous
        target = downstream
    }

    constructor(downstream: FlowCollector<Any?>, thrown: Ref.ObjectRef<Any?>) {
        mode = 1
        target = downstream
        receiver = thrown
    }

    override suspend fun emit(value: Any?) {
        when (mode) {
            // Forwards only values that differ from the previous one
            0 -> {
                val previous = receiver as Ref.ObjectRef<Any?>
                val last = previous.element
                // UNSET lets the first value through even when it is null; then equals filters
                // repeats, so 1, 1, 2, 1 emits 1, 2, 1.
                if (last === UNSET || last != value) {
                    previous.element = value
                    (target as FlowCollector<Any?>).emit(value)
                }
            }

            // Remembers a failure thrown downstream before rethrowing it
            1 -> try {
                (target as FlowCollector<Any?>).emit(value)
            } catch (e: Throwable) {
                (receiver as Ref.ObjectRef<Any?>).element = e
                // The stored throwable tells catchCollect this failure came from downstream, so it
                // is rethrown rather than returned.
                throw e
            }

            else -> {
                // Each value must be a TrackingEvent; anything else fails this cast.
                val event = value as TrackingEvent
                (receiver as ProxyCollector).onConstraintsStateChanged(target as FlowTarget, event)
            }
        }
    }
}
