/*
 * Converts between the stored int and the ordinal; for example a stored 3 is ordinal 2.
 */
package enums;

/**
 * An enum kept as an int: its ordinal plus one.
 */
public final class EnumOrdinals {

    private EnumOrdinals() {
    }

    public static int ordinal(int value) {
        return value - 1;
    }

    public static boolean isEqual(int a, int b) {
        return a == b;
    }
}
