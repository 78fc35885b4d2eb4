/*
 * Bridges a token task to the caller's operation in a Task chain; owner must be set before then
 * runs.
 */
package tasks;

import app.util.AppUtils;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

/**
 * Given the task of a reCAPTCHA token, runs the owner's operation with that token. The kind that
 * the caller tags this step with changes nothing here.
 */
public final class SelectorContinuation implements Continuation<Object, Task<Object>> {

    public AppUtils owner;

    public SelectorContinuation(int kind) {
    }

    @Override
    public Task<Object> then(Task<Object> task) {
        // getResult throws if the token task failed, which fails the chain; a successful null
        // token is passed on as null.
        return (Task<Object>) owner.fetchRecaptchaTask((String) task.getResult());
    }
}
