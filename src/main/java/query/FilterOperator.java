/*
 * Operators a ComparisonFilter can carry: equality and two array-membership tests.
 */
package query;

public enum FilterOperator {
    EQUAL,
    ARRAY_CONTAINS,
    ARRAY_CONTAINS_ANY
}
