package collections;

import model.DocumentKey;

import java.util.Iterator;

/**
 * Wraps a DocumentKey iterator and forwards hasNext and next to it unchanged; remove is not
 * overridden, so the Iterator default throws UnsupportedOperationException.
 */
public final class KeyIterator implements Iterator<DocumentKey> {

    public final Iterator<DocumentKey> inner;

    public KeyIterator(Iterator<DocumentKey> inner) {
        this.inner = inner;
    }

    @Override
    public boolean hasNext() {
        return inner.hasNext();
    }

    @Override
    public DocumentKey next() {
        return inner.next();
    }
}
