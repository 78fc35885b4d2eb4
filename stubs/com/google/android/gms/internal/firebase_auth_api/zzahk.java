package com.google.android.gms.internal.firebase_auth_api;

import java.util.Map;

/**
 * Stand-in for Firebase Auth's minified reCAPTCHA config from the backend: a site key and an
 * enforcement state ("ENFORCE", "AUDIT" or "OFF") per provider.
 */
public final class zzahk {

    private final String siteKey;
    private final Map<String, String> states;

    public zzahk(String siteKey, Map<String, String> states) {
        this.siteKey = siteKey;
        this.states = states;
    }

    /** The site key. */
    public String zza() {
        return siteKey;
    }

    /** The provider's enforcement state, or null. */
    public String zzb(String provider) {
        return states.get(provider);
    }

    /** True when the provider's state is ENFORCE or AUDIT. */
    public boolean zzc(String provider) {
        String state = zzb(provider);
        return "ENFORCE".equals(state) || "AUDIT".equals(state);
    }
}
