/*
 * Declares argument and result type parameters but no methods.
 */
package functions;

public interface UnaryFunction<A, R> {
}
