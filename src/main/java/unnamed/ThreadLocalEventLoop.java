/*
 * Keeps one EventLoop per thread in a thread-local slot reached through the shared INSTANCE.
 * currentOrNull only reads the slot, currentOrNew creates and stores a loop on first use, and
 * resetEventLoop and setEventLoop clear or replace it.
 */
package unnamed;

import kotlinx.coroutines.EventLoop;
import kotlinx.coroutines.EventLoopKt;
import kotlinx.coroutines.internal.Symbol;
import kotlinx.coroutines.internal.ThreadLocalKt;

public final class ThreadLocalEventLoop {
    public static final ThreadLocalEventLoop INSTANCE = new ThreadLocalEventLoop();
    public static final ThreadLocal<EventLoop> eventLoop = ThreadLocalKt.commonThreadLocal(new Symbol("ThreadLocalEventLoop"));

    public final EventLoop currentOrNull() {
        return eventLoop.get();
    }

    public final EventLoop currentOrNew() {
        EventLoop loop = eventLoop.get();
        if (loop != null) {
            return loop;
        }
        // The new loop is stored before it is returned, so later calls on the same thread get the
        // same loop until it is reset or replaced.
        EventLoop newLoop = EventLoopKt.createEventLoop();
        eventLoop.set(newLoop);
        return newLoop;
    }

    public final void resetEventLoop() {
        eventLoop.set(null);
    }

    public final void setEventLoop(EventLoop loop) {
        eventLoop.set(loop);
    }
}
