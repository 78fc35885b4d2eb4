/*
 * Decides from an operation's failure message whether to fetch a reCAPTCHA token and rerun the
 * operation through next. key, requests and action feed the token request, and next reruns the
 * operation once the fresh token task ends. The task returned by then takes the place of the one
 * it was given in the caller's chain.
 */
package continuations;

import app.permission.PermissionRequests;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Follows an operation that ran with reCAPTCHA. Kind 8 follows a run with a token: a failure
 * whose message holds INVALID_RECAPTCHA_TOKEN gets a fresh token from requests and runs next
 * once more. Kind 7 follows a run without a token: a failure whose message holds
 * MISSING_RECAPTCHA_TOKEN gets a token through auth and runs next. Anything else passes through.
 */
public final class ChainedContinuation implements Continuation<Object, Task<Object>> {

    /**
     * Picks the retry rule in then; only 7 and 8 can trigger a retry, and any other value passes
     * every task through.
     */
    public final int kind;
    public String key;
    public PermissionRequests requests;
    public RecaptchaAction action;
    public FirebaseAuth auth;
    /**
     * Receives the fresh token's task; its result becomes the result of then.
     */
    public Continuation<Object, Task<Object>> next;

    public ChainedContinuation(String key, PermissionRequests requests, RecaptchaAction action,
            Continuation<Object, Task<Object>> next, int kind) {
        this.key = key;
        this.requests = requests;
        this.action = action;
        this.next = next;
        this.kind = kind;
    }

    public ChainedContinuation(int kind, boolean flag) {
        this.kind = kind;
    }

    @Override
    public Task<Object> then(Task<Object> task) {
        Exception error = task.getException();
        // A successful task has no exception, and an exception without a message cannot be
        // matched, so both pass through unchanged.
        String message = error == null ? null : error.getMessage();
        if (message == null) {
            return task;
        }
        if (kind == 8 && message.contains("INVALID_RECAPTCHA_TOKEN")) {
            // The retried chain replaces the failed task, so the caller sees only the retried
            // outcome; a second failure is returned as is, because nothing here is attached after
            // next.
            return requests.verifyWithAction(key, true, action).continueWithTask(next);
        }
        if (kind == 7 && message.contains("MISSING_RECAPTCHA_TOKEN")) {
            // The token here comes through auth's recaptchaHelper rather than the requests field.
            return auth.recaptchaHelper().verifyWithAction(key, true, action).continueWithTask(next);
        }
        return task;
    }
}
