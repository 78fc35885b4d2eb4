package model;

/**
 * Adds nothing to BasePath, so it equals a BasePath with the same path.
 */
public class FieldRef extends BasePath {

    public FieldRef(String path) {
        super(path);
    }
}
