/*
 * Connects a reCAPTCHA client task to a token request for one fixed action, as one step of a Task
 * chain.
 */
package auth;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.android.recaptcha.RecaptchaTasksClient;

/**
 * Given the task of a reCAPTCHA client, returns the client's token task for the action. The kind
 * that the caller tags this step with changes nothing here.
 */
public final class ActionContinuation implements Continuation<RecaptchaTasksClient, Task<String>> {

    public final RecaptchaAction action;

    public ActionContinuation(RecaptchaAction action, int kind) {
        this.action = action;
    }

    @Override
    public Task<String> then(Task<RecaptchaTasksClient> task) {
        // getResult throws when the client task failed, so a failed client task fails the returned
        // chain and executeTask never runs.
        return task.getResult().executeTask(action);
    }
}
