/*
 * Drives the reCAPTCHA flow of PermissionRequests against a FirebaseAuth whose Backend config the
 * test sets. config builds a backend answer with one provider state, and idle runs the paused main
 * looper so posted Task continuations finish. runWithEmailConfig refreshes the config, then runs
 * Operation with queued failures. Tests check the cached client task, the phone audit flag, the
 * token each run of the operation received and the result that comes back.
 */
package app.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import app.AppInstance;
import app.util.AppUtils;

import functions.UnaryFunction;

import com.google.android.gms.internal.firebase_auth_api.zzahk;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecaptchaTest {

    private final FirebaseAuth.Backend backend = new FirebaseAuth.Backend();
    private final FirebaseAuth auth = new FirebaseAuth(new AppInstance(), "tenant", backend);
    private final PermissionRequests helper = auth.recaptchaHelper();
    private final RecaptchaAction action = new RecaptchaAction("signIn");
    private final Operation operation = new Operation();

    /** A caller's operation: records each token it runs with and answers with the next outcome. */
    public static final class Operation extends AppUtils {
        final List<String> tokens = new ArrayList<>();
        /**
         * Each call takes the next queued task as its answer, so one queued failure makes only the
         * first run fail and lets the retry succeed.
         */
        final ArrayDeque<Task<?>> failures = new ArrayDeque<>();

        @Override
        public Task<?> fetchRecaptchaTask(String token) {
            tokens.add(token);
            return failures.isEmpty() ? Tasks.forResult("done with " + token) : failures.poll();
        }

        @Override
        public Object createResult() {
            return null;
        }

        @Override
        public View createView(int args) {
            return null;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public AppUtils withParams(String callback, UnaryFunction<?, ?> openCallback) {
            return this;
        }
    }

    private static zzahk config(String siteKey, String provider, String state) {
        return new zzahk(siteKey, Map.of(provider, state));
    }

    private static Task<?> idle(Task<?> task) {
        // Robolectric's paused looper holds continuations until idled, so results are read only
        // after this.
        shadowOf(Looper.getMainLooper()).idle();
        return task;
    }

    private Task<?> runWithEmailConfig(String state, Task<?>... failures) {
        backend.config = config("site", "EMAIL_PASSWORD_PROVIDER", state);
        // A forced refresh, so each run uses the config just set rather than one cached by an
        // earlier run.
        idle(helper.refreshConfig(null, true));
        operation.failures.addAll(Arrays.asList(failures));
        return idle(operation.getTaskWithRecaptcha(auth, "key", action));
    }

    @Test
    public void configIsFetchedStoredAndCached() {
        backend.config = config("site", "PHONE_PROVIDER", "AUDIT");
        // Nothing is fetched yet, so audit mode starts false.
        assertFalse(helper.isPhoneAuditMode());

        Object client = idle(helper.refreshConfig(null, false)).getResult();

        assertTrue(helper.isPhoneAuditMode());
        // A null key is cached under "*", which is where getCachedTask finds the client.
        Task<?> cached = helper.getCachedTask("*");
        assertSame(client, cached.getResult());
        // With a new backend config, an unforced refresh with an empty key still returns the "*"
        // task and keeps AUDIT, so nothing new is fetched.
        backend.config = config("other", "PHONE_PROVIDER", "ENFORCE");
        assertSame(cached, helper.refreshConfig("", false));
        assertTrue(helper.isPhoneAuditMode());

        // Forcing the refresh fetches ENFORCE, which clears audit mode and replaces the cached
        // task.
        idle(helper.refreshConfig("*", true));
        assertFalse(helper.isPhoneAuditMode());
        assertNotSame(cached, helper.getCachedTask("*"));
    }

    @Test
    public void verifyWithActionGivesTheTokenForTheAction() {
        backend.config = config("site", "PHONE_PROVIDER", "OFF");

        // With site key "site" and action "signIn", the expected token is "site:signIn".
        assertEquals("site:signIn", idle(helper.verifyWithAction("key", false, action)).getResult());
    }

    @Test
    public void aBackendWithoutConfigFailsAndCachesNothing() {
        // backend.config is never set here, so the config fetch fails; nothing is cached under the
        // key and audit mode stays false.
        Task<?> token = idle(helper.verifyWithAction("key", false, action));

        assertFalse(token.isSuccessful());
        assertNull(helper.getCachedTask("key"));
        assertFalse(helper.isPhoneAuditMode());
    }

    @Test
    public void anEnforcedProviderRunsTheOperationWithAToken() {
        // An ENFORCE email provider makes the operation run once, already holding a token.
        Task<?> result = runWithEmailConfig("ENFORCE");

        assertEquals("done with site:signIn", result.getResult());
        assertEquals(List.of("site:signIn"), operation.tokens);
    }

    @Test
    public void rejectedOrMissingTokensAreRetriedWithAFreshToken() {
        // Under AUDIT the first run has a token; the queued INVALID_RECAPTCHA_TOKEN failure
        // triggers one retry with a fresh token, so two tokens are recorded.
        Task<?> result = runWithEmailConfig("AUDIT", Tasks.forException(new Exception("INVALID_RECAPTCHA_TOKEN")));
        assertEquals("done with site:signIn", result.getResult());
        assertEquals(Arrays.asList("site:signIn", "site:signIn"), operation.tokens);

        operation.tokens.clear();
        // Under OFF the first run has no token and is recorded as null; MISSING_RECAPTCHA_TOKEN
        // triggers a retry that carries one.
        result = runWithEmailConfig("OFF", Tasks.forException(new Exception("MISSING_RECAPTCHA_TOKEN")));
        assertEquals("done with site:signIn", result.getResult());
        assertEquals(Arrays.asList(null, "site:signIn"), operation.tokens);
    }

    @Test
    public void otherFailuresComeBackAsTheyAre() {
        Exception failure = new Exception("QUOTA_EXCEEDED");

        // A message that matches neither retry rule comes back as the same exception; the token
        // list spans both runs, one with a token under ENFORCE and one without under OFF.
        assertSame(failure, runWithEmailConfig("ENFORCE", Tasks.forException(failure)).getException());
        assertSame(failure, runWithEmailConfig("OFF", Tasks.forException(failure)).getException());
        assertEquals(Arrays.asList("site:signIn", null), operation.tokens);
    }
}
