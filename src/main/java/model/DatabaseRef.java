package model;

/**
 * Empty reference type with no state; instances differ only by identity.
 */
public class DatabaseRef {
}
