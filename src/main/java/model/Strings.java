package model;

/**
 * Joins three strings in order; a null argument becomes the text null, as Java string
 * concatenation does.
 */
public final class Strings {

    private Strings() {
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }
}
