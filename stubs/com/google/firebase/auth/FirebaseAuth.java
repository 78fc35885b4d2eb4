package com.google.firebase.auth;

import app.AppInstance;
import app.permission.PermissionRequests;

import com.google.android.gms.internal.firebase_auth_api.zzahk;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Authentication's FirebaseAuth, a sign-in service that is not rebuilt:
 * its app, tenant id, a backend that answers with the reCAPTCHA config it was given, and the
 * reCAPTCHA helper it creates once.
 */
public class FirebaseAuth {

    public final AppInstance app;
    public final String tenantId;
    public final Backend backend;
    private PermissionRequests recaptchaHelper;

    public FirebaseAuth(AppInstance app, String tenantId, Backend backend) {
        this.app = app;
        this.tenantId = tenantId;
        this.backend = backend;
    }

    public synchronized PermissionRequests recaptchaHelper() {
        if (recaptchaHelper == null) {
            recaptchaHelper = new PermissionRequests(app, this);
        }
        return recaptchaHelper;
    }

    /**
     * The backend: answers with the config it holds, and fails when it holds none.
     */
    public static class Backend {

        public zzahk config;

        public Task<zzahk> zza(String tenantId, String configType) {
            if (config == null) {
                return Tasks.forException(new IllegalStateException("No " + configType + " config"));
            }
            return Tasks.forResult(config);
        }
    }
}
