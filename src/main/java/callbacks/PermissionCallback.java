/*
 * Wraps a StatusResult so an error can be passed on as an int code through onError.
 */
package callbacks;

import channel.StatusResult;

public class PermissionCallback {

    public StatusResult result;

    public PermissionCallback(StatusResult result) {
        this.result = result;
    }

    public void onError(int code) {
        result.error(code);
    }
}
