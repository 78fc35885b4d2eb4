/*
 * Turns a fetched reCAPTCHA config into a cached client task. It runs as a continuation on the
 * config fetch and builds one client from config.zza(). Config and client are written together
 * under requests.owner, so other code that locks the same object sees both updated at once, and
 * the same client task is handed on.
 */
package continuations;

import app.permission.PermissionRequests;

import com.google.android.gms.internal.firebase_auth_api.zzahk;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.recaptcha.RecaptchaTasksClient;

import java.util.HashMap;

/**
 * Given the reCAPTCHA config from the backend, stores it in requests.pending and caches the task
 * of the reCAPTCHA client for its site key in requests.entries under key, both under the lock in
 * requests.owner, and returns that client task. A failed config task caches nothing. The kind
 * and flag that the caller tags this step with change nothing here.
 */
public final class ConfigContinuation implements Continuation<zzahk, Task<RecaptchaTasksClient>> {

    public final PermissionRequests requests;
    public final String key;

    public ConfigContinuation(PermissionRequests requests, String key, int kind, boolean flag) {
        this.requests = requests;
        this.key = key;
    }

    @Override
    public Task<RecaptchaTasksClient> then(Task<zzahk> task) {
        if (!task.isSuccessful()) {
            // Forwarding the exception keeps the failure in the chain while pending and entries
            // stay untouched.
            return Tasks.forException(task.getException());
        }
        zzahk config = task.getResult();
        // Tasks.forResult gives an already completed task, so the cached entry and the return
        // value are the same finished object.
        Task<RecaptchaTasksClient> client = Tasks.forResult(new RecaptchaTasksClient(config.zza()));
        synchronized (requests.owner) {
            requests.pending = config;
            ((HashMap) requests.entries).put(key, client);
        }
        return client;
    }
}
