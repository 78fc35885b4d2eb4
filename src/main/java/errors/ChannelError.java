/*
 * Runtime exception that carries a string code and arbitrary details beside its message, so all
 * three can be reported together.
 */
package errors;

/**
 * An error sent back over the channel with its code, message and details.
 */
public class ChannelError extends RuntimeException {

    public final String code;
    public final Object details;

    public ChannelError(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
