/*
 * Kinds of a document change; removal is the only one defined.
 */
package changes;

public enum ChangeType {
    REMOVED
}
