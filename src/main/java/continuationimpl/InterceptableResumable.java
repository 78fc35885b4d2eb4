package continuationimpl;

import continuation.Resumable;

/**
 * Adds to Resumable a way to ask for the intercepted continuation, which may be null.
 */
public interface InterceptableResumable<T> extends Resumable<T> {

    /**
     * The continuation that an interceptor wraps this one in, or null when there is none.
     */
    Resumable<T> intercepted();
}
