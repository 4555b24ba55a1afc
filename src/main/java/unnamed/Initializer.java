package unnamed;

import android.content.Context;

import java.util.List;

/**
 * Creates a value from a {@link Context} and names the initializers it
 * depends on.
 *
 * @param <T> The type that this {@link Initializer} creates.
 */
public interface Initializer<T> {
    /**
     * Creates the value.
     *
     * @param context the context to create it with.
     */
    T create(Context context);

    /**
     * Returns the initializer classes that this [Initializer] depends on.
     */
    List<Class<? extends Initializer<?>>> dependencies();
}
