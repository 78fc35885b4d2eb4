package model;

/**
 * Empty document type; instances carry no state and compare by identity.
 */
public class Document {
}
