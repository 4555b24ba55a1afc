/*
 * Abstract contract for running Runnables: plain dispatch, yielding dispatch, and a check of
 * whether dispatching is needed at all.
 */
package unnamed;

public abstract class Dispatcher {
    public abstract void dispatch(Runnable runnable);

    public abstract void dispatchYield(Runnable runnable);

    public abstract boolean isDispatchNeeded();
}
