package com.google.android.recaptcha;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the reCAPTCHA SDK's tasks client, which is not rebuilt: the token for an action
 * is made from the site key and the action name.
 */
public final class RecaptchaTasksClient {

    private final String siteKey;

    public RecaptchaTasksClient(String siteKey) {
        this.siteKey = siteKey;
    }

    public Task<String> executeTask(RecaptchaAction action) {
        // The token is built locally; the SDK fetches one from reCAPTCHA.
        return Tasks.forResult(siteKey + ":" + action.name);
    }
}
