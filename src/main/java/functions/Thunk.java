/*
 * Functional interface whose invoke may throw any checked exception, so throwing work fits in a
 * lambda.
 */
package functions;

/**
 * A block of work that gives a value and may throw.
 */
public interface Thunk<T> {

    T invoke() throws Exception;
}
