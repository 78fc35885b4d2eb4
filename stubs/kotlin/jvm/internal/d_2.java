package kotlin.jvm.internal;

/**
 * Stand-in for the app's minified Kotlin class reference: gives the Class it refers to.
 */
public final class d_2 {

    private final Class<?> jClass;

    public d_2(Class<?> jClass) {
        this.jClass = jClass;
    }

    public Class<?> a() {
        return jClass;
    }
}
