/*
 * Immutable pair of a filter operator and the field it applies to.
 */
package query;

import model.FieldRef;

public class ComparisonFilter {

    public final FilterOperator operator;
    public final FieldRef fieldPath;

    public ComparisonFilter(FilterOperator operator, FieldRef fieldPath) {
        this.operator = operator;
        this.fieldPath = fieldPath;
    }
}
