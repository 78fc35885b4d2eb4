/*
 * Marker interface for a continuation with result type T; it declares no methods.
 */
package continuation;

public interface Resumable<T> {
}
