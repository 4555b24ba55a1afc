package unnamed;

import kotlin.coroutines.CoroutineContext;

/**
 * A context element that stores and reads a value of type S in a context.
 *
 * @param <S> the type of the stored value.
 */
public interface ElementAccessor<S> extends CoroutineContext.Element {

    /**
     * Sets the value in the given context.
     *
     * @param coroutineContext  the context
     * @param element           the new value
     */
    void setElement(CoroutineContext coroutineContext, S element);

    /**
     * Reads the value from the given context.
     *
     * @param coroutineContext  the context
     * @return  the value
     */
    S getElement(CoroutineContext coroutineContext);
}
