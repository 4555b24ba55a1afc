package unnamed;

import kotlin.Function;

/**
 * A function with 11 parameters.
 *
 * @param <P1> 1st parameter type.
 * @param <P2> 2nd parameter type.
 * @param <P3> 3rd parameter type.
 * @param <P4> 4th parameter type.
 * @param <P5> 5th parameter type.
 * @param <P6> 6th parameter type.
 * @param <P7> 7th parameter type.
 * @param <P8> 8th parameter type.
 * @param <P9> 9th parameter type.
 * @param <P10> 10th parameter type.
 * @param <P11> 11th parameter type.
 * @param <R> return type.
 */
public interface Function11<P1, P2, P3, P4, P5, P6, P7, P8, P9, P10, P11, R>
    extends Function<R> {

}
