/*
 * Enumerates a single row of the two-dimensional MessageRole table: the row is picked once in the
 * constructor and never changes, and nextElement walks its columns left to right until
 * hasMoreElements finds the column index past the row's end.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class ElementEnumeration
        implements Enumeration {
    private int outerIndex;
    private int innerIndex;
    private final Network source;

    ElementEnumeration(Network source) {
        this.source = source;
        // With a Network the row is its ordinal plus one, so ordinal 0 reads row 1; with null it
        // reads the table's last row.
        outerIndex = (this.source != null) ? (source.getOrdinal() + 1) : MessageRole.getTable().length - 1;
        innerIndex = 0;
    }

    public final boolean hasMoreElements() {
        if (innerIndex < MessageRole.getTable()[outerIndex].length) {
            return true;
        }
        return false;
    }

    public final Object nextElement() {
        try {
            // Past the row's end the array bounds error becomes NoSuchElementException, as
            // Enumeration callers expect.
            return MessageRole.getTable()[outerIndex][innerIndex++];
        } catch (IndexOutOfBoundsException ioobe) {
            throw new NoSuchElementException();
        }
    }

}
