package androidx.lifecycle;

/**
 * Stand-in for the app's minified androidx Lifecycle class: a type only.
 */
public class j_2 {
}
