package unnamed;

public final class ThreadLocalEventLoop {
    public static final ThreadLocalEventLoop INSTANCE = new ThreadLocalEventLoop();
    public static final ThreadLocal<zk> eventLoop = nr0.a(new po0("ThreadLocalEventLoop"));

    public final zk currentOrNull() {
        return eventLoop.get();
    }

    public final zk currentOrNew() {
        ThreadLocal<zk> threadLocal = eventLoop;
        zk loop = threadLocal.get();
        if (loop != null) {
            return loop;
        }
        zk newLoop = cl.a();
        threadLocal.set(newLoop);
        return newLoop;
    }

    public final void resetEventLoop() {
        eventLoop.set(null);
    }

    public final void setEventLoop(zk loop) {
        eventLoop.set(loop);
    }
}
