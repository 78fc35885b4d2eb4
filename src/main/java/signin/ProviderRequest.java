/*
 * Immutable pair of a provider id and the FirebaseAuth it signs in through.
 */
package signin;

import com.google.firebase.auth.FirebaseAuth;

/**
 * The sign-in request for a provider.
 */
public class ProviderRequest {

    public final String providerId;
    public final FirebaseAuth auth;

    public ProviderRequest(String providerId, FirebaseAuth auth) {
        this.providerId = providerId;
        this.auth = auth;
    }
}
