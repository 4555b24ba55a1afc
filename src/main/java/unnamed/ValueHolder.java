package unnamed;

/**
 * Supplies a value of type T.
 */
public interface ValueHolder<T> {
    /**
     * Gets the value held in this object
     *
     * @return the value held in this object
     */
    T getValue();
}
