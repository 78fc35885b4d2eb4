/*
 * Declares the two replies a permission request can end with, each carried as an int.
 */
package channel;

/**
 * The reply that the caller hands in: it takes a permission status code or an error code.
 */
public interface StatusResult {

    void deliver(int status);

    void error(int code);
}
