/*
 * Pairs a path with an int direction, which the tests compare to an index segment's kind.
 */
package query;

import model.BasePath;

public class SortOrder {

    public final BasePath path;
    public final int direction;

    public SortOrder(BasePath path, int direction) {
        this.path = path;
        this.direction = direction;
    }
}
