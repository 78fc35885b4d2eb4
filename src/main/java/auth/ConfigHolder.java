package auth;

/**
 * The reCAPTCHA settings of a PermissionRequests built for a FirebaseAuth.
 */
public final class ConfigHolder {
}
