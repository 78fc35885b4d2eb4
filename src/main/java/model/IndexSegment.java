/*
 * Immutable pair of a field path and an int kind, which filters and sort orders are matched
 * against.
 */
package model;

/**
 * One field of an index: its path and its kind (1 and 2 ordered, 3 array contains).
 */
public class IndexSegment {

    public final FieldRef fieldPath;
    public final int kind;

    public IndexSegment(FieldRef fieldPath, int kind) {
        this.fieldPath = fieldPath;
        this.kind = kind;
    }
}
