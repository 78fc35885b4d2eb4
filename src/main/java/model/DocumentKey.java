package model;

/**
 * The key of a document: its path, equal by value.
 */
public record DocumentKey(String path) {
}
