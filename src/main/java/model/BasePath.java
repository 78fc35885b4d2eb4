/*
 * Value type around a path string whose equality accepts any BasePath subclass, so a FieldRef and
 * a BasePath with the same path are equal and hash alike.
 */
package model;

/**
 * A field path, equal by value to any BasePath with the same path.
 */
public class BasePath {

    public final String path;

    public BasePath(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BasePath && path.equals(((BasePath) other).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
