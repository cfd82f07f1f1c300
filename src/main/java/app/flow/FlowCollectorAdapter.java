/*
 * Lets a flow be collected straight into a channel, so the channel's send decides when emission
 * suspends.
 */
package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.channels.SendChannel;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * Collector that sends every emitted value to a {@link SendChannel}.
 */
public final class FlowCollectorAdapter<T> implements FlowCollector<T> {
    public final SendChannel<T> collector;

    public FlowCollectorAdapter(SendChannel<? super T> collector) {
        this.collector = (SendChannel<T>) collector;
    }
    
	@Override
	public Object emit(T value, Continuation<? super Unit> cont)
	{
        Object result = collector.send(value, cont);
        // COROUTINE_SUSPENDED is passed back so the caller suspends until send resumes it; any
        // other result means the value went through, and it is reported as Unit.
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE ;
	}
}
