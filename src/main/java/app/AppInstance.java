package app;

/**
 * The app that a FirebaseAuth belongs to.
 */
public class AppInstance {
}
