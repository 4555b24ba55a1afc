package unnamed;

/**
 * An object with a tag to which a listener can be attached.
 */
public interface Trackable {
    /**
     * Attaches the given listener.
     */
    void attach(Listener listener);

    /**
     * Returns the tag of this object.
     */
    String getTag();
}
